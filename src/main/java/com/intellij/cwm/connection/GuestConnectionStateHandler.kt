/*
 * Reacts to guest connection state changes by showing a dialog that matches how the connection
 * ended, then runs the exit-code handling once that dialog closes. onConnectionStateChanged sends
 * terminated states straight to handleTerminated. Declined states are first turned into terminated
 * ones by toTerminated and then passed to the inherited handleConnectionState. handleTerminated
 * moves to the EDT so that showConnectionDialog, which asserts that thread, can open its dialogs.
 * Every text literal is read through decryptString, which lazily decodes entries of a nine-entry
 * table that the companion object fills once when it initializes.
 */
package com.intellij.cwm.connection

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import com.jetbrains.thinclient.connection.handler.ConnectionStateHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestConnectionStateHandler(scope: CoroutineScope) : ConnectionStateHandler(scope) {
  /**
   * Built from a decoded literal followed by the client id of the session that was current at
   * construction, and used to prefix the error for unhandled codes.
   */
  val sessionTag: String

  init {
    // Read only once here, so the tag keeps the id of the session that was current when the
    // handler was created.
    val session = ClientSessionsUtil.getCurrentSession(application)
    sessionTag = decryptString(-323349690 - -19905, 323349690 - 21185, 24558299645398L.toInt()) + session.clientId.value
  }

  override suspend fun onConnectionStateChanged(state: ConnectionStateKind) {
    // Every other state kind is ignored by this handler.
    when (state) {
      is ConnectionStateKind.Terminated -> handleTerminated(state.exitCode, state.message)
      is ConnectionStateKind.Declined   -> handleConnectionState(state.toTerminated())
      else -> {}
    }
  }

  suspend fun handleTerminated(exitCode: Int, message: String?) {
    // ModalityState.any() lets the block run even while another modal dialog is open, instead of
    // waiting behind it.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      // processExitCode runs only as the close callback, so it runs only for codes whose branch
      // invokes onClose, directly or through the dialog it opens.
      showConnectionDialog(toConnectionCode(exitCode), message) {
        processExitCode(exitCode)
      }
    }
  }

  private fun showConnectionDialog(connectionCode: ConnectionCode, message: String?, onClose: (() -> Unit)? = null) {
    // Shared key for every decryptString call in this method; each call combines it with its own
    // first two arguments to pick the table entry and derive the character keys.
    val stringKey = 1329769007396L.toInt()
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      ConnectionCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(onClose = onClose)
      ConnectionCode.NO_RETRIES_LEFT -> GuestNotifications.showNoRetriesLeftDialog(onClose = onClose)
      ConnectionCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(message, onClose = onClose)
      ConnectionCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(onClose = onClose)
      // This dialog is not given the callback, so onClose is invoked by also after showErrorDialog
      // returns.
      ConnectionCode.INSECURE_CONNECTION -> Messages.showErrorDialog(PlatformFrontendSplitBundle.message(decryptString(-1670880360 - -19039, 1670880360 - 24109, stringKey)),
                                                                     PlatformFrontendSplitBundle.message(decryptString(-1670880360 - -19032, 1670880360 - 18174, stringKey))).also { onClose?.invoke() }
      ConnectionCode.FREE_SESSION_ENDED -> GuestNotifications.showFreeSessionEndedDialog(onClose = onClose)
      ConnectionCode.OTHER_CONTROLLER_LAUNCHED -> {
        // This code requires a message; with null it throws IllegalArgumentException rather than
        // showing a dialog.
        if (message != null) {
          GuestNotifications.showSessionNotFoundDialog(message, onClose)
        }
        else {
          throw IllegalArgumentException(decryptString(-1670880360 - -19033, 1670880360 - (-25593).toChar().code, stringKey))
        }
      }
      ConnectionCode.HOST_EXIT -> GuestNotifications.showSessionEndedByHostDialog(message, onClose = onClose)
      ConnectionCode.EXITING -> GuestNotifications.showCwmHostExitingDialog(message, onClose = onClose)
      ConnectionCode.ERROR, ConnectionCode.MISSING_MESSAGE -> GuestNotifications.showCwmErrorDialog(message ?: CodeWithMeCommonBundle.message(decryptString(-1670880360 - -19034, 1670880360 - 18008, stringKey)), onClose = onClose)
      // Returns without invoking onClose, so neither code leads to processExitCode.
      ConnectionCode.SUCCESS, ConnectionCode.RECONNECTING -> return
      // No dialog is shown for these codes, but the close callback still fires at once.
      ConnectionCode.LIMIT_REACHED, ConnectionCode.CANCELLED -> onClose?.invoke()
      else -> error("$sessionTag${decryptString(-1670880360 - -19035, 1670880360 - 23329, stringKey)}$connectionCode")
    }
  }

  /**
   * Maps each of the four listed decline reasons to its connection code and DeclineReasonMessage
   * text; any other reason throws. The code is stored through toCode because Terminated carries
   * the numeric form.
   */
  private fun ConnectionStateKind.Declined.toTerminated(): ConnectionStateKind.Terminated {
    val (code, message) = when (reason) {
      ConnectionDeclineReason.UserDeclined -> {
        ConnectionCode.CONNECTION_DECLINED to DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
      }
      ConnectionDeclineReason.GuestLimitReached -> {
        ConnectionCode.GUEST_LIMIT_REACHED to DeclineReasonMessage(ConnectionDeclineReason.GuestLimitReached).text()
      }
      ConnectionDeclineReason.OtherControllerLaunched -> {
        ConnectionCode.OTHER_CONTROLLER_LAUNCHED to DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
      }
      ConnectionDeclineReason.HostExit -> {
        ConnectionCode.HOST_EXIT to DeclineReasonMessage(ConnectionDeclineReason.HostExit).text()
      }
      else -> error("${decryptString(-634772010 - 21964, 634772010 + 13066, 84653170603218L.toInt())}$reason")
    }
    return ConnectionStateKind.Terminated(code.toCode(), message)
  }

  private companion object {
    // Per-position keys used when unpacking the string table
    private val TABLE_KEYS = intArrayOf(122, 21, 50, 65, 32, 96, 7)

    // Offset chosen by the first character of an encoded string
    private val OFFSETS = intArrayOf(
      74, 6, 215, 157, 154, 13, 222, 54, 73, 146,
      60, 20, 9, 211, 173, 132, 32, 19, 119, 120,
      99, 25, 195, 66, 192, 223, 176, 24, 149, 23,
      235, 108, 251, 84, 135, 72, 134, 167, 69, 209,
      133, 179, 204, 0, 11, 57, 51, 177, 169, 95,
      117, 86, 245, 242, 244, 250, 166, 219, 92, 175,
      17, 39, 61, 12, 65, 236, 158, 83, 3, 213,
      113, 253, 46, 53, 142, 15, 37, 243, 252, 224,
      212, 71, 123, 249, 63, 184, 181, 105, 147, 183,
      4, 94, 96, 182, 70, 152, 115, 114, 230, 202,
      49, 14, 18, 8, 41, 35, 75, 227, 193, 174,
      5, 124, 205, 143, 217, 203, 228, 102, 126, 7,
      187, 67, 58, 162, 186, 26, 98, 207, 165, 206,
      145, 237, 255, 64, 160, 103, 197, 104, 190, 2,
      76, 254, 68, 38, 27, 45, 101, 62, 240, 156,
      241, 200, 122, 50, 239, 89, 229, 110, 170, 180,
      225, 208, 161, 93, 82, 47, 106, 112, 78, 198,
      36, 153, 226, 88, 246, 189, 159, 85, 81, 44,
      121, 129, 31, 128, 107, 199, 22, 1, 178, 55,
      234, 48, 172, 220, 87, 247, 155, 21, 196, 79,
      80, 137, 118, 201, 34, 116, 91, 148, 231, 185,
      40, 216, 52, 221, 233, 188, 42, 232, 56, 77,
      171, 141, 109, 210, 43, 136, 131, 100, 33, 168,
      164, 151, 214, 163, 10, 139, 16, 28, 150, 90,
      59, 130, 218, 144, 125, 238, 138, 127, 29, 194,
      30, 248, 111, 97, 140, 191
    )

    /**
     * Raw table entries, indexed by the value decryptString derives from its arguments.
     */
    private val encodedStrings: Array<String?>
    /**
     * Decoded results cached by the same index and filled on first request.
     */
    private val decodedStrings: Array<String?>

    init {
      // Unpacks two packed parts of length-prefixed chunks into the string table
      val table = arrayOfNulls<String>(9)
      // Next free slot in the table; both parts share it, so together they must yield at most nine
      // chunks.
      var count = 0
      var packed = "ab\u0006ä\u0014o\u008dr\u0080\u0001c\u001b\u0082Ù\u0008påÂF\u000cì\u0092\u0096º['\u009f+v¿Ré©\u00817³=.\u0083\u0019\$±Ü}\u007fc\u00158\u0086\u0014Ûjò=ªhÐ×\u0086ä*,z\u0094w4å&\u0012Ù\u001cMì0\u008chR@\u0007\u0002nÇ]~Ñ*ó<\u0017\u001c\u000dí2¿Î\u0007\u008eý\u0087Á\u009d¨Ïg\u0089l¡\u0081Ùm½\u0089\u0019pí\u0014.=\u0018{e7ç\u00020ºRsYeÏ9\u0005F_]\u0005\u000c\u001c\u000bØ\u0004Î"
      var packedLength = "ab\u0006ä\u0014o\u008dr\u0080\u0001c\u001b\u0082Ù\u0008påÂF\u000cì\u0092\u0096º['\u009f+v¿Ré©\u00817³=.\u0083\u0019\$±Ü}\u007fc\u00158\u0086\u0014Ûjò=ªhÐ×\u0086ä*,z\u0094w4å&\u0012Ù\u001cMì0\u008chR@\u0007\u0002nÇ]~Ñ*ó<\u0017\u001c\u000dí2¿Î\u0007\u008eý\u0087Á\u009d¨Ïg\u0089l¡\u0081Ùm½\u0089\u0019pí\u0014.=\u0018{e7ç\u00020ºRsYeÏ9\u0005F_]\u0005\u000c\u001c\u000bØ\u0004Î".length
      // The first chunk's length is fixed at 2; each later length is read from the character that
      // directly follows the previous chunk.
      var chunkLength = 2
      // Starts at -1 because each pass pre-increments to step over the length character; for the
      // first chunk this lands on 0.
      var position = -1
      var xorBase = 105
      var lastPart = false
      while (true) {
        position++
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is XORed with xorBase combined with a key that cycles every seven
          // positions; in the first part, index 0 uses 105 xor 122 = 19.
          chars[index] = (chars[index].code xor (xorBase xor TABLE_KEYS[index % 7])).toChar()
          index++
        } while (index < chars.size)
        table[count++] = String(chars).intern()
        position += chunkLength
        // A further chunk follows only while the position is still inside the current part.
        if (position < packedLength) {
          chunkLength = packed[position].code
          continue
        }
        if (lastPart) break
        // Switches to the second part, which starts with a 30-character chunk and xorBase 114.
        packed = "éGt}j\u0000ËX\u00ad÷\u0000:\u009dó²ÖûÃå±åé_ÞôÊ\u0081\u0081¨\u0010\u001be\u0002wD\u000dî\u0083*Ó\u009aL\u0085¼\u0004x/Á\u001bá¬B\u0082;3Ë\u0084\u008e"
        packedLength = "éGt}j\u0000ËX\u00ad÷\u0000:\u009dó²ÖûÃå±åé_ÞôÊ\u0081\u0081¨\u0010\u001be\u0002wD\u000dî\u0083*Ó\u009aL\u0085¼\u0004x/Á\u001bá¬B\u0082;3Ë\u0084\u008e".length
        chunkLength = 0x1e
        position = -1
        xorBase = 114
        // Marks the second part as the last one, so reaching its end breaks the loop.
        lastPart = true
      }
      encodedStrings = table
      decodedStrings = arrayOfNulls(9)
    }

    private fun decryptString(indexKey: Int, charKey: Int, sharedKey: Int): String {
      // Masked to 16 bits, the result must fall in 0..8, because both arrays hold nine slots.
      val index = (indexKey xor sharedKey xor 0x64d0) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character selects one of the 256 OFFSETS entries, so
        // every byte value has an offset.
        val offset = OFFSETS[chars[0].code and 0xff]
        val mixedKey = charKey xor sharedKey
        // The low byte of mixedKey minus the offset, wrapped into 0..255; for example, 10 minus 74
        // gives -64, which becomes 192.
        var evenKey = (mixedKey and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        // The odd key does the same with the second byte of mixedKey.
        var oddKey = ((mixedKey and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the character just decoded, so each
            // key depends on all earlier even characters and an entry can only be decoded from its
            // start.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            // The odd positions use the same rotate-and-mix chain, with its own key.
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Caches the result, so later calls with the same index skip decoding and return this
        // interned instance.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
