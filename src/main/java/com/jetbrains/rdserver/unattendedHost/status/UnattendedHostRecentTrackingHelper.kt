/*
 * Keeps a status file current: writes it at once, then every five minutes from a coroutine in the
 * application scope, each time overwriting it with the pid, the time, the tcp join link and an
 * httpLink and a clientLink line for each tracked pair. Once the loop exists, further start calls
 * return early.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.util.getApplication
import com.jetbrains.rdserver.connections.TcpControllerHost
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant

/** Keeps a file in the system dir that tells the host's status and the links to join it by. */
object UnattendedHostRecentTrackingHelper {
  private const val RENEW_PERIOD = 300000L
  private var renewal: Job? = null

  val statusFile: Path get() = PathManager.getSystemDir().resolve("unattended-host").resolve("status.txt")

  @Synchronized
  fun startCommonStatusRenewal() {
    if (renewal != null) return
    // The first write runs in the caller's thread; if it throws, renewal stays null and a later
    // call tries again.
    writeStatus()
    renewal = getApplication().coroutineScope.launch {
      while (true) {
        delay(RENEW_PERIOD)
        writeStatus()
      }
    }
  }

  private fun writeStatus() {
    val links = TcpControllerHost.getInstance().connectionUrls.flatMap { (httpUrl, clientUrl) ->
      listOf("httpLink=$httpUrl", "clientLink=$clientUrl")
    }
    val lines = listOf("pid=${ProcessHandle.current().pid()}", "updated=${Instant.now()}",
                       "joinLink=${UnattendedHostManager.getInstance().remoteDevDirectLink()}") + links
    Files.createDirectories(statusFile.parent)
    Files.write(statusFile, lines)
  }
}
