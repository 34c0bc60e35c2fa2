// Stand-in for the host program's client sessions: one session for this process.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application
import java.util.UUID

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  private val session = ClientSession(ClientId(UUID.randomUUID().toString()))

  /**
   * Ignores its argument; IntelliJ returns the current client's session.
   */
  fun getCurrentSession(application: Application) = session
}
