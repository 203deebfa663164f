/*
 * Calls processExternalCommandLine the way an external command line would, and compares both the
 * CliResult and the printed text for a settings dialog, an action and an unknown name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ShowDialogStarterTest {
  private fun showDialog(vararg args: String): Pair<CliResult, String> {
    lateinit var result: CliResult
    // result is lateinit because it is only assigned inside the captured block, whose own return
    // value is the printed text.
    val output = captureStdout { result = runBlocking { ShowDialogStarter().processExternalCommandLine(args.toList(), null) } }
    return result to output
  }

  @Test
  fun `a dialog, an action and an unknown name`() {
    assertEquals(CliResult.OK to "[Settings dialog] default project: IDE Settings, Settings for New Projects\n",
                 showDialog("showDialog", "settings"))
    assertEquals(CliResult.OK to "[Action] EditCustomVmOptions\n", showDialog("showDialog", "vmOptions"))
    assertEquals(CliResult(1, "Unknown dialog: nosuch") to "[Error] Unknown dialog: nosuch [OK]\n",
                 showDialog("showDialog", "nosuch"))
  }
}
