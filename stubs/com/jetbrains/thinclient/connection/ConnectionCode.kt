// Stand-in for the host program's connection codes.
package com.jetbrains.thinclient.connection

enum class ConnectionCode {
  SUCCESS, RECONNECTING, ERROR, MISSING_MESSAGE, CANCELLED, LIMIT_REACHED, GUEST_LIMIT_REACHED, NO_RETRIES_LEFT,
  CONNECTION_DECLINED, KICKED_BY_HOST, INSECURE_CONNECTION, FREE_SESSION_ENDED, OTHER_CONTROLLER_LAUNCHED, HOST_EXIT, EXITING;

  fun toCode(): Int = ordinal
}
