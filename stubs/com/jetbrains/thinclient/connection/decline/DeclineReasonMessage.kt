// Stand-in for the host program's texts of the decline reasons.
package com.jetbrains.thinclient.connection.decline

import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.platform.split.connection.ConnectionDeclineReason.*

class DeclineReasonMessage(private val reason: ConnectionDeclineReason) {
  fun text() = when (reason) {
    UserDeclined -> "The host declined your request to join."
    GuestLimitReached -> "The session has no room for more guests."
    OtherControllerLaunched -> "Another controller was launched for this session."
    HostExit -> "The host has left the session."
  }
}
