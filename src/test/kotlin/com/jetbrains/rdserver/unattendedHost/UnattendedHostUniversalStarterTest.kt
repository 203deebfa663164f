/*
 * Checks the universal starter in a fixed order. First, an external command line with host options
 * and showDialog nosuch must come back as the show-dialog failure. Then a full premain and start
 * must print the join link first, run the About action and let the application exit with code 0.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.getApplication
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import java.util.concurrent.TimeUnit

/**
 * Order matters because the second test starts the host and ends with the application exiting.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class UnattendedHostUniversalStarterTest {
  private val starter = findStarter("universal") as UnattendedHostUniversalStarter

  @Test
  @Order(1)
  fun `an external command line reaches the named starter without the host options`() {
    val result = runBlocking {
      starter.processExternalCommandLine(listOf("universal", "-p", "0", "showDialog", "nosuch"), null)
    }
    assertEquals(1, result.exitCode)
    assertTrue(result.message!!.contains("nosuch"), result.message)
  }

  @Test
  @Order(2)
  fun `universal starts the host, then the named starter`() {
    val args = listOf("universal", "-p", "0", "showDialog", "about")
    val output = captureStdout {
      starter.premain(args)
      runBlocking { (starter as ModernApplicationStarter).start(args) }
    }
    val joinLink = UnattendedHostManager.getInstance().remoteDevDirectLink()
    // The join link must be the very first thing printed, and it must equal the manager's current
    // link.
    assertTrue(output.startsWith("Join link: $joinLink"), output)
    assertTrue(output.contains("[Action] About"), output)
    // Waits up to ten seconds for the application to report its exit code.
    assertEquals(0, getApplication().exitCode.get(10, TimeUnit.SECONDS))
  }
}
