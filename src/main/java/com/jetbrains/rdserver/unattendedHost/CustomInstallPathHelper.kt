/*
 * Checks that the home path PathManager reports is an existing directory, and if it is not, only
 * logs a warning and lets the caller carry on.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path

internal object CustomInstallPathHelper {
  private val logger = logger<CustomInstallPathHelper>()

  fun checkPath() {
    val homePath = PathManager.getHomePath()
    if (!Files.isDirectory(Path.of(homePath))) {
      logger.warn("The home path $homePath does not exist")
    }
  }
}
