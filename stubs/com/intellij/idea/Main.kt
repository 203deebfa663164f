// Stand-in for the host IDE platform: the launcher that starts the host.
package com.intellij.idea

import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.getApplication
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

/** The launcher: runs the starter registered under `args[0]`, else the plain IdeStarter, until the application exits. */
fun main(args: Array<String>) {
  val arguments = args.toList()
  val starter = arguments.firstOrNull()?.let { findStarter(it) } ?: IdeStarter()
  val app = getApplication()
  try {
    starter.premain(arguments)
    runBlocking {
      if (starter is ModernApplicationStarter) starter.start(arguments) else starter.main(arguments)
    }
  }
  catch (e: Throwable) {
    System.err.println("Start failed: $e")
    e.printStackTrace()
    app.exit(true, true, false, 1)
  }
  exitProcess(app.exitCode.get())
}
