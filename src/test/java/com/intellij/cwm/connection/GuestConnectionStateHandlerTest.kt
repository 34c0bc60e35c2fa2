/*
 * Checks what the guest's connection-state handler does for each state by capturing standard out.
 * The stubs print a dialog as "[title] message" and a handed-on exit code as "exit code N", so
 * each expected string records which dialog appears and whether the code follows it.
 */
package com.intellij.cwm.connection

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.ConnectionCode.*
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class GuestConnectionStateHandlerTest {
  /**
   * Swaps System.out for a buffer while the handler runs and restores it in finally, even when the
   * handler throws. It then turns CRLF into LF so the expectations also hold on Windows.
   */
  private fun handle(state: ConnectionStateKind): String {
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true))
    try {
      // handleConnectionState launches into this runBlocking scope, which waits for that child.
      // All output is therefore written before the buffer is read, and a failure in the child is
      // rethrown here.
      runBlocking { GuestConnectionStateHandler(this).handleConnectionState(state) }
    }
    finally {
      System.setOut(console)
    }
    return out.toString().replace("\r\n", "\n")
  }

  private fun terminated(code: ConnectionCode) = handle(ConnectionStateKind.Terminated(code.toCode(), null))

  @Test
  fun terminatedShowsItsDialogThenHandsOnTheExitCode() {
    assertEquals("[Removed from Session] The host removed you from the session.\nexit code ${KICKED_BY_HOST.toCode()}\n",
                 terminated(KICKED_BY_HOST))
  }

  @Test
  fun declinedIsHandledAsTheMatchingTerminatedCase() {
    assertEquals("[Session Ended] The host has left the session.\nexit code ${HOST_EXIT.toCode()}\n",
                 handle(ConnectionStateKind.Declined(ConnectionDeclineReason.HostExit)))
  }

  @Test
  fun connectionCodeRules() {
    assertEquals("[Insecure Connection] The connection to the host is not secure and was closed.\nexit code ${INSECURE_CONNECTION.toCode()}\n",
                 terminated(INSECURE_CONNECTION))
    assertEquals("[Connection Error] The connection failed for an unknown reason.\nexit code ${ERROR.toCode()}\n", terminated(ERROR))
    // SUCCESS prints nothing, and CANCELLED only hands on its exit code without a dialog.
    assertEquals("", terminated(SUCCESS))
    assertEquals("exit code ${CANCELLED.toCode()}\n", terminated(CANCELLED))
    // OTHER_CONTROLLER_LAUNCHED without a message is expected to fail rather than show the session
    // not found dialog.
    val error = assertFailsWith<IllegalArgumentException> { terminated(OTHER_CONTROLLER_LAUNCHED) }
    assertEquals("Message is required for the session not found dialog", error.message)
  }

  @Test
  fun sessionTagNamesTheClientSession() {
    assertEquals("Guest " + ClientSessionsUtil.getCurrentSession(application).clientId.value,
                 GuestConnectionStateHandler(CoroutineScope(Job())).sessionTag)
  }
}
