// Stand-in for the host IDE platform: the ports that clients forward, and the host's side that tells listeners of them.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.Icon

enum class PortConfiguration { PER_CLIENT_FORWARDED, PER_CLIENT_REVERSED_FORWARDED, EXPOSED }

fun PortConfiguration.isExposedPort(): Boolean = this == PortConfiguration.EXPOSED

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = this == PortConfiguration.PER_CLIENT_REVERSED_FORWARDED

/** A forwarded port; [isInternal] marks a port that the platform forwards for itself rather than for the user. */
class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration, val name: String? = null,
                    val description: String? = null, val isInternal: Boolean = false)

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, forwardedPort: ForwardedPort)
  fun portRemoved(session: ClientAppSession, forwardedPort: ForwardedPort)
  fun nameChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, forwardedPort: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, forwardedPort: ForwardedPort, reason: String?)
  fun stateChanged(session: ClientAppSession, forwardedPort: ForwardedPort, newState: ServerSocketPortState)
  fun exposedUrlChanged(session: ClientAppSession, forwardedPort: ForwardedPort, newUrl: String)
}

class PerClientPortForwardingManager {
  private val listeners = CopyOnWriteArrayList<PerClientPortListener>()

  fun addListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners.add(listener)
    lifetime.onTermination { listeners.remove(listener) }
  }

  /** Tells every listener of a client's port event. */
  fun firePortEvent(event: (PerClientPortListener) -> Unit) = listeners.forEach(event)

  companion object {
    fun getInstance(): PerClientPortForwardingManager = getApplication().getService(PerClientPortForwardingManager::class.java)
  }
}
