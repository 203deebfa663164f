/*
 * Application service that makes this IDE an unattended host: initUnattendedMode binds the client
 * socket once, ties its closing and a port-forwarding tab model to the application lifetime, and
 * makes a join token, while remoteDevDirectLink turns that result into a tcp link. Both take the
 * object's lock, so concurrent first calls bind only one socket. The unattended-mode flag is
 * separate and changes only through setUnattendedMode.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.util.Key
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rdserver.ports.HostPort
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabState
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingTabStateUpdater
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.HexFormat

/** The bound address (host and port) that clients join, and the token they join with. */
class UnattendedTcpAddressWithToken(val address: Pair<String, Int>, val joinToken: String)

class UnattendedHostManager {
  @Volatile
  private var unattendedMode = false
  /**
   * Cached first result, written and read only inside synchronized methods.
   */
  private var connection: UnattendedTcpAddressWithToken? = null

  val isUnattendedMode: Boolean get() = unattendedMode

  /** The model of the port-forwarding tab, once the host is initialised. */
  @Volatile
  var portForwardingTabState: PortForwardingTabState? = null
    private set

  fun setUnattendedMode(value: Boolean) {
    unattendedMode = value
  }

  /** Binds the port for clients and makes a join token; later calls return the same. */
  @Synchronized
  fun initUnattendedMode(address: InetAddress?, port: HostPort): UnattendedTcpAddressWithToken {
    // Later calls get this cached result even when they pass another address or port.
    connection?.let { return it }
    val socket = bind(address, port)
    val lifetime = getApplication().lifetime
    lifetime.onTermination { socket.close() }

    val tabState = PortForwardingTabState()
    // The updater keeps feeding client port events into tabState until the application lifetime
    // ends.
    PerClientPortForwardingManager.getInstance().addListener(lifetime, PortForwardingTabStateUpdater(lifetime, tabState))
    portForwardingTabState = tabState

    // A wildcard bind, as with a null address, has no single address to put in a link, so the
    // machine name is used, or localhost when it cannot be found.
    val host = if (socket.inetAddress.isAnyLocalAddress) runCatching { getSshHostAddress() }.getOrDefault("localhost")
               else socket.inetAddress.hostAddress
    // 16 random bytes become a 32-character lowercase hex token.
    val token = HexFormat.of().formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
    return UnattendedTcpAddressWithToken(host to socket.localPort, token).also { connection = it }
  }

  private fun bind(address: InetAddress?, port: HostPort): ServerSocket {
    var failure: IOException? = null
    // Candidates are tried in order: with DEFAULT and 5990 and 5991 taken, 5992 is bound; 50 is
    // the accept backlog. If every candidate fails, the last IOException is rethrown, such as a
    // BindException for a taken fixed port, and an empty range throws the generic IOException.
    for (candidate in port.candidates) {
      try {
        return ServerSocket(candidate, 50, address)
      }
      catch (e: IOException) {
        failure = e
      }
    }
    throw failure ?: IOException("No port to bind in ${port.candidates}")
  }

  @Synchronized
  fun remoteDevDirectLink(): String? =
    connection?.let { "tcp://${it.address.first}:${it.address.second}#jt=${it.joinToken}" }

  fun openProject(path: String): Project =
    ProjectManager.getInstance().loadAndOpenProject(path) ?: error("Cannot open $path as a project")

  companion object {
    val UNATTENDED_HOST_PROJECT_LINK_KEY = Key<String>("unattended.host.project.link")

    /** The unattended host opens the projects it is given without asking whether to trust them. */
    const val shouldTrustAllProjects: Boolean = true

    fun getInstance(): UnattendedHostManager = getApplication().getService(UnattendedHostManager::class.java)

    /** true or 1, false or 0, else null. */
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
