// Stand-in for the host IDE platform: the plain IDE starter, and the launcher that starts the host.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.findStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.getApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    val app = getApplication()
    openProjectIfNeeded(args, app, app.coroutineScope, object : AppLifecycleListener {})
  }

  /** Opens the first argument that names a directory as a project. */
  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application,
                                                 cs: CoroutineScope,
                                                 publisher: AppLifecycleListener) {
    publisher.appFrameCreated(args)
    args.firstOrNull { Files.isDirectory(Path.of(it)) }?.let { ProjectManager.getInstance().loadAndOpenProject(it) }
  }
}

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
