// Stand-in for the host program's connection states.
package com.jetbrains.rd.platform.codeWithMe.comms.state

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed class ConnectionStateKind {
  class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind()
  class Declined(val reason: ConnectionDeclineReason) : ConnectionStateKind()
}
