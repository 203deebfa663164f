// Stand-in for the host IDE platform: the plugins page of the settings.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable {
  /**
   * Only the name here; the platform's page also builds its UI.
   */
  override val displayName: String get() = "Plugins"
}
