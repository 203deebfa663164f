// Stand-in for the host IDE platform: the plain IDE starter.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.project.ProjectManager
import com.intellij.util.getApplication
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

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
    // Only opens a directory here; the platform's starter also opens files and can show the
    // welcome frame.
    args.firstOrNull { Files.isDirectory(Path.of(it)) }?.let { ProjectManager.getInstance().loadAndOpenProject(it) }
  }
}
