/*
 * Turns a ForwardedPort into reactive properties for the port-forwarding tab, with one subclass
 * per kind of port, which the factory picks from the port's configuration. The properties start
 * from the port itself and later change only by being set, as happens when client port events
 * arrive. updateStateDependentData is the one method that sets two of them together.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/** The status column of a port: the state of its socket and the icon a client set. */
class ForwardedPortStatus {
  val state = Property<ServerSocketPortState?>(null)
  val icon = Property<Icon?>(null)
}

/** What the port-forwarding tab shows of one port. */
abstract class ForwardedPortUiData(port: ForwardedPort) {
  val forwardedPortProperty = Property<ForwardedPort?>(port)
  /**
   * A null name or description becomes an empty string, so these properties always hold non-null
   * text.
   */
  val nameProperty = Property(port.name ?: "")
  val descriptionProperty = Property(port.description ?: "")
  val statusProperty = ForwardedPortStatus()
  val tooltipProperty = Property<String?>(null)
  val isReadOnlyProperty = Property(false)
  /**
   * Both port columns start as the target port's text, so port 8080 shows 8080 in each.
   */
  val localPortValueProperty = Property(port.targetPortNumber.toString())
  val remotePortValueProperty = Property(port.targetPortNumber.toString())

  val name: String get() = nameProperty.value

  /** Shows the socket's state; a socket that failed tells why in the tooltip. */
  fun updateStateDependentData(state: ServerSocketPortState) {
    statusProperty.state.set(state)
    // Other states leave the tooltip as it is; a failure whose reason is in use puts in use into
    // the tooltip.
    if (state is ServerSocketPortState.Failed) {
      tooltipProperty.set(state.reason)
    }
  }
}

/** A port of the host that a client forwards to itself. */
class ForwardedDirectPortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

/** A port of the host exposed by a url. */
class ForwardedExposedPortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

/** A port of a client forwarded to the host. */
class ForwardedReversePortUiData(port: ForwardedPort) : ForwardedPortUiData(port)

object ForwardPortUiDataFactory {
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData = when {
    // Reverse is tested first, so a configuration that is both reverse and exposed shows as
    // reverse; any other port counts as direct.
    port.configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData(port)
    port.configuration.isExposedPort() -> ForwardedExposedPortUiData(port)
    else -> ForwardedDirectPortUiData(port)
  }
}
