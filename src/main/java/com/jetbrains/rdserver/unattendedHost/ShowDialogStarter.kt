/*
 * Both routes end in processExternalCommandLine, which passes the second argument, or null when
 * there is none, to ShowDialogStarterProcessExternalCommandLine together with this starter. Run
 * directly, start prints the result's message if there is one and exits the application with the
 * result's exit code. invokeAction switches to the event dispatch thread before asking
 * ActionManager to run the action.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.getApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Opens the dialog named by the second argument, from the command line or from an external command line. */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    val result = processExternalCommandLine(args, null)
    result.message?.let { println(it) }
    getApplication().exit(true, true, false, result.exitCode)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    ShowDialogStarterProcessExternalCommandLine(args.getOrNull(1), this).run()

  suspend fun invokeAction(actionId: String) = withContext(Dispatchers.EDT) {
    ActionManager.getInstance().tryToExecute(actionId)
  }
}
