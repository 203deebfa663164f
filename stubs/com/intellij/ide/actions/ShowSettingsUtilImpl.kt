// Stand-in for the host IDE platform: the groups of the settings dialog.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  fun getConfigurableGroups(project: Project, withIdeSettings: Boolean): Array<ConfigurableGroup> {
    // Empty named groups here; the platform fills its groups with registered pages.
    val projectGroup = ConfigurableGroup(if (project.basePath == null) "Settings for New Projects" else "Project Settings")
    return if (withIdeSettings) arrayOf(ConfigurableGroup("IDE Settings"), projectGroup) else arrayOf(projectGroup)
  }
}
