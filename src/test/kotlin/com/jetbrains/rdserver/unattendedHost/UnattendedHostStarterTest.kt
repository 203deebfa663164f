/*
 * Starts the host once for the whole class through the run starter, with config and system dirs
 * inside a temporary directory, a project directory and fixed ssh-link values. It then checks what
 * the running host set up and how the command line handles errors. Most tests rely on that started
 * host and the application services it shares; the port, boolean and handle tests stand apart.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.findStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.ExperimentalUI
import com.intellij.util.Restarter
import com.intellij.util.getApplication
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.ports.FixedHostPort
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.BindException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.nio.file.Path

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class UnattendedHostStarterTest {
  private val tempDir: Path = Files.createTempDirectory("unattended-host")

  private val starter by lazy { findStarter("run") as UnattendedHostStarter }
  private val project by lazy { Files.createDirectory(tempDir.resolve("project")).toString() }

  @BeforeAll
  fun startHost() {
    // These are set before premain so that the host writes its config and system files under
    // tempDir.
    System.setProperty("idea.config.path", tempDir.resolve("config").toString())
    System.setProperty("idea.system.path", tempDir.resolve("system").toString())
    val args = listOf("run", project, "--ssh-link-host", "H", "--ssh-link-user", "U", "--ssh-link-port", "2222", "-p", "0")
    starter.premain(args)
    // The printed HTTP link must carry the H, 2222 and U passed as ssh-link values.
    val output = captureStdout { runBlocking { starter.start(args) } }
    assertTrue(output.contains("Host PID: ${ProcessHandle.current().pid()}"), output)
    assertTrue(output.contains("HTTP link: https://remote-dev.invalid/ssh#host=H&port=2222&user=U&projectPath="), output)
  }

  @Test
  fun `run binds the client port, opens the project and keeps the links in the status file`() {
    val manager = UnattendedHostManager.getInstance()
    val port = manager.initUnattendedMode(null, FixedHostPort(0)).address.second
    Socket("127.0.0.1", port).close()
    assertEquals(listOf(project), ProjectManager.getInstance().openProjects.map { it.basePath })
    // The restart arguments keep run, -p and 0 and drop the project path and the ssh-link options.
    assertEquals(listOf("run", "-p", "0"), Restarter.mainAppArgs)
    assertEquals("true", System.getProperty("trust.all.projects"))
    assertEquals("false", System.getProperty("updates.check.enabled"))
    val status = Files.readString(UnattendedHostRecentTrackingHelper.statusFile)
    assertTrue(status.contains("joinLink=${manager.remoteDevDirectLink()}"), status)
    assertTrue(status.contains("clientLink=remote-dev-client://connect/ssh#host=H&port=2222&user=U"), status)
  }

  @Test
  fun `the command line errors end in an error result`() = runBlocking {
    assertEquals(1, starter.processExternalCommandLine(listOf("run", "--help"), null).exitCode)
    // Both --help and an unknown option end with exit code 1 rather than throwing.
    assertEquals(1, starter.processExternalCommandLine(listOf("run", "--no-such-option"), null).exitCode)
    // Three positional arguments throw IllegalStateException instead of returning a result.
    assertThrows(IllegalStateException::class.java) {
      runBlocking { starter.processExternalCommandLine(listOf("run", "a", "b", "c"), null) }
    }
    val missing = starter.processExternalCommandLine(listOf("run", tempDir.resolve("missing").toString()), null)
    // A project path that does not exist gives exit code 3.
    assertEquals(3, missing.exitCode)
  }

  @Test
  fun `without a project the welcome frame is postponed`() {
    val result = captureStdout { assertEquals(0, runBlocking { starter.processExternalCommandLine(listOf("run"), null) }.exitCode) }
    // No ssh-link port is given in this call, so 22 is used and reported as a warning.
    assertTrue(result.contains("Warning: SSH link port is not set, using 22"), result)
    getApplication().invokeAndWait {} // the postponing runs on the event thread
    assertTrue(LuxHostService.getInstance().isWelcomeFrameShowingPostponed)
  }

  @Test
  fun `a taken port fails to bind`() {
    // ServerSocket(0) holds a free port for the block; a new UnattendedHostManager, not the
    // service, has no cached result, so it really binds and gets BindException.
    ServerSocket(0).use { taken ->
      assertThrows(BindException::class.java) { UnattendedHostManager().initUnattendedMode(null, FixedHostPort(taken.localPort)) }
    }
  }

  @Test
  fun `the new UI follows the property, else a fresh configuration`() {
    System.setProperty("unattended.host.use.newUi", "false")
    // With the property false, premain turns the new UI off; once the property is cleared, premain
    // turns it on again.
    UnattendedStarterUtil.premain()
    assertFalse(ExperimentalUI.isNewUI())
    System.clearProperty("unattended.host.use.newUi")
    UnattendedStarterUtil.premain()
    assertTrue(ExperimentalUI.isNewUI())
  }

  @Test
  fun `booleans with numerics`() {
    // Case is ignored, so FALSE gives false, while yes and null both give null.
    assertEquals(listOf(true, true, false, false, null, null),
                 listOf("true", "1", "FALSE", "0", "yes", null).map { UnattendedHostManager.toBooleanWithNumerics(it) })
  }

  @Test
  fun `an unknown method handle is refused`() {
    // 1 xor 2 is 3, which is not a known handle.
    assertThrows(NoSuchMethodException::class.java) { ReflectiveCalls.resolveMethod(1L, 2L) }
  }
}
