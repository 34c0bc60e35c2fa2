// Stand-in for the host program's ConnectionStateHandler.
package com.jetbrains.thinclient.connection.handler

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class ConnectionStateHandler(private val scope: CoroutineScope) {
  abstract suspend fun onConnectionStateChanged(state: ConnectionStateKind)

  fun handleConnectionState(state: ConnectionStateKind) = scope.launch { onConnectionStateChanged(state) }

  fun toConnectionCode(exitCode: Int) = ConnectionCode.entries.first { it.toCode() == exitCode }

  // The host ends the client here; the stand-in only prints the code.
  fun processExitCode(exitCode: Int) = println("exit code $exitCode")
}
