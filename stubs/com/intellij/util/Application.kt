// Stand-in for the host IDE platform: access to the application, and the restart arguments.
@file:JvmName("ApplicationUtil")
package com.intellij.util

import com.intellij.openapi.application.Application

fun getApplication(): Application = Application.instance

object Restarter {
  @Volatile
  var mainAppArgs: List<String> = emptyList()
    private set

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
