// Stand-in for the host program's message bundle: only the keys the project reads.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  private val texts = mapOf(
    "connection.insecure.message" to "The connection to the host is not secure and was closed.",
    "connection.insecure.title" to "Insecure Connection")

  /**
   * Holds two keys only; others throw.
   */
  fun message(key: String) = texts.getValue(key)
}
