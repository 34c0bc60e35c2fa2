/*
 * Shows a modal error dialog for each way a guest's connection can end. Every public function
 * passes a key prefix to show. show takes the title from "<prefix>.title" and the body from
 * "<prefix>.text" in CodeWithMeCommonBundle, then calls onClose.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)?) = show("guest.limit.reached", null, onClose)
  fun showNoRetriesLeftDialog(onClose: (() -> Unit)?) = show("no.retries.left", null, onClose)
  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)?) = show("connection.declined", message, onClose)
  fun showKickedByHostDialog(onClose: (() -> Unit)?) = show("kicked.by.host", null, onClose)
  fun showFreeSessionEndedDialog(onClose: (() -> Unit)?) = show("free.session.ended", null, onClose)
  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)?) = show("session.not.found", message, onClose)
  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)?) = show("session.ended.by.host", message, onClose)
  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)?) = show("host.exiting", message, onClose)
  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)?) = show("error", message, onClose)

  private fun show(key: String, message: String?, onClose: (() -> Unit)?) {
    // A non-null message replaces only the body, and the title always comes from the bundle, so
    // every prefix needs a .title entry.
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("$key.text"), CodeWithMeCommonBundle.message("$key.title"))
    // Runs after showErrorDialog returns; a null onClose is skipped.
    onClose?.invoke()
  }
}
