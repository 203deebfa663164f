// Stand-in for the host IDE platform: the settings dialogs, headless, print what they show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.util.getApplication

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil {
  fun showSettingsDialog(project: Project, vararg groups: ConfigurableGroup) {
    println("[Settings dialog] ${describe(project)}: ${groups.joinToString { it.displayName }}")
  }

  fun editConfigurable(project: Project, configurable: Configurable): Boolean {
    println("[Settings dialog] ${describe(project)}: ${configurable.displayName}")
    // Always true, as if OK were pressed, where the platform gives false when the dialog is
    // cancelled.
    return true
  }

  private fun describe(project: Project) = project.basePath ?: "default project"

  companion object {
    fun getInstance(): ShowSettingsUtil = getApplication().getService(ShowSettingsUtil::class.java)
  }
}
