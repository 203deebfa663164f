// Stand-in for the host IDE platform: the action manager, headless, prints the action it performs.
package com.intellij.openapi.actionSystem

import com.intellij.util.getApplication

class ActionManager {
  fun tryToExecute(actionId: String) {
    // Only prints the id, and no action is run.
    println("[Action] $actionId")
  }

  companion object {
    fun getInstance(): ActionManager = getApplication().getService(ActionManager::class.java)
  }
}
