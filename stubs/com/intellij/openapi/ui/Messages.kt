// Stand-in for the host program's dialogs: prints what the host would show.
package com.intellij.openapi.ui

object Messages {
  /**
   * Prints instead of showing IntelliJ's modal error dialog.
   */
  fun showErrorDialog(message: String, title: String) = println("[$title] $message")
}
