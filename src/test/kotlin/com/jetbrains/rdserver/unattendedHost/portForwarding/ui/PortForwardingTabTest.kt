/*
 * Feeds port events into the tab model that initUnattendedMode created, through the application's
 * PerClientPortForwardingManager, and in the second test through an updater called directly. It
 * then checks which list each port lands in, how the combined list is ordered, how events change a
 * port's properties, and how removal and the saving flag behave.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import javax.swing.ImageIcon

class PortForwardingTabTest {
  private val state = UnattendedHostManager.getInstance().run {
    initUnattendedMode(null, FixedHostPort(0))
    // Throws a NullPointerException if initialisation did not build the tab model.
    portForwardingTabState!!
  }
  private val session = ClientAppSession("client")
  private val direct = ForwardedPort(8080, PortConfiguration.PER_CLIENT_FORWARDED, "web")
  private val reverse = ForwardedPort(5432, PortConfiguration.PER_CLIENT_REVERSED_FORWARDED)
  private val exposed = ForwardedPort(3000, PortConfiguration.EXPOSED)

  private fun fire(event: PerClientPortListener.() -> Unit) = PerClientPortForwardingManager.getInstance().firePortEvent(event)

  @Test
  fun `client port events reach the tab`() {
    // The fourth port is internal and must not appear in any list; single() would throw if it had
    // been added.
    listOf(direct, reverse, exposed, ForwardedPort(63342, PortConfiguration.PER_CLIENT_FORWARDED, isInternal = true))
      .forEach { fire { portAdded(session, it) } }
    assertInstanceOf(ForwardedDirectPortUiData::class.java, state.directForwardPorts.single())
    assertInstanceOf(ForwardedReversePortUiData::class.java, state.reverseForwardPorts.single())
    assertInstanceOf(ForwardedExposedPortUiData::class.java, state.exposedPorts.single())
    // The combined list runs reverse, direct, exposed, giving 5432, 8080, 3000 rather than the
    // order in which the ports were added.
    assertEquals(listOf(5432, 8080, 3000), state.allForwardedPorts.map { it.forwardedPortProperty.value!!.targetPortNumber })

    val icon = ImageIcon()
    fire {
      nameChanged(session, direct, "web", "api")
      descriptionChanged(session, direct, null, "the api")
      iconChanged(session, direct, null, icon)
      tooltipChanged(session, direct, null, "tip")
      // The failure comes after tooltipChanged, so its reason in use replaces the tooltip tip.
      stateChanged(session, direct, ServerSocketPortState.Failed("in use"))
      // A read-only reason ends up as the port's tooltip.
      becameReadOnly(session, reverse, "owned by the client")
      // An exposed port shows its url in the local port column.
      exposedUrlChanged(session, exposed, "https://example.invalid")
    }
    val directData = state.directForwardPorts.single()
    assertEquals(listOf("api", "the api", icon, "in use", ServerSocketPortState.Failed("in use")),
                 listOf(directData.name, directData.descriptionProperty.value, directData.statusProperty.icon.value,
                        directData.tooltipProperty.value, directData.statusProperty.state.value))
    val reverseData = state.reverseForwardPorts.single()
    assertEquals(true to "owned by the client", reverseData.isReadOnlyProperty.value to reverseData.tooltipProperty.value)
    assertEquals("https://example.invalid", state.exposedPorts.single().localPortValueProperty.value)

    fire { portRemoved(session, reverse) }
    assertTrue(state.reverseForwardPorts.isEmpty())
    // Removing the reverse port leaves 8080 and 3000, still in order.
    assertEquals(listOf(8080, 3000), state.allForwardedPorts.map { it.forwardedPortProperty.value!!.targetPortNumber })

    // While the tab is saving, an added port is ignored.
    state.isSaving = true
    fire { portAdded(session, reverse) }
    assertTrue(state.reverseForwardPorts.isEmpty())
  }

  @Test
  fun `a port is removed by its index in the combined list`() {
    val tab = PortForwardingTabState()
    // Each port gets its own updater with an eternal lifetime, and portAdded is called directly
    // without the manager.
    listOf(direct, reverse, exposed).forEach { PortForwardingTabStateUpdater(Lifetime.Eternal, tab).portAdded(session, it) }
    // Index 2 of reverse, direct, exposed is exposed; after that, index 1 of reverse, direct is
    // direct, which leaves only reverse.
    assertEquals(exposed, tab.removeForwardedPortAt(2)!!.forwardedPortProperty.value)
    assertEquals(direct, tab.removeForwardedPortAt(1)!!.forwardedPortProperty.value)
    assertEquals(listOf(reverse), tab.allForwardedPorts.map { it.forwardedPortProperty.value })
  }
}
