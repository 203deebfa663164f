/*
 * Application service with a flag that stays true once postponeWelcomeFrameShowing sets it;
 * @Volatile makes the write visible across threads.
 */
package com.jetbrains.rdserver.lux.services

import com.intellij.util.getApplication

class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
  }

  companion object {
    fun getInstance(): LuxHostService = getApplication().getService(LuxHostService::class.java)
  }
}
