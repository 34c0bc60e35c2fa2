// Stand-in for the host program's decline reasons.
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason { UserDeclined, GuestLimitReached, OtherControllerLaunched, HostExit }
