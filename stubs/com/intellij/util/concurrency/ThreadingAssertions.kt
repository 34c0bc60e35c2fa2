// Stand-in for the host program's thread assertions.
package com.intellij.util.concurrency

import java.awt.EventQueue

object ThreadingAssertions {
  fun assertEventDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
