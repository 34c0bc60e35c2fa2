// The start: plays the host's part and hands the guest's handler the connection state named on the command line,
// a Terminated state by code name with an optional message (KICKED_BY_HOST "text"), or a Declined state (Declined HostExit).
package com.jetbrains.thinclient

import com.intellij.cwm.connection.GuestConnectionStateHandler
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val state = if (args[0] == "Declined") ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(args[1]))
  else ConnectionStateKind.Terminated(ConnectionCode.valueOf(args[0]).toCode(), args.getOrNull(1))
  runBlocking { GuestConnectionStateHandler(this).handleConnectionState(state) }
}
