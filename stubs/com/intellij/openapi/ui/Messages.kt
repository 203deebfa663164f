// Stand-in for the host IDE platform: the common message dialogs.
package com.intellij.openapi.ui

import com.intellij.openapi.ui.messages.MessagesService

object Messages {
  fun showErrorDialog(message: String?, title: String?) {
    MessagesService.getInstance().showMessageDialog(null, null, message, title, arrayOf("OK"), icon = null, doNotAskOption = null)
  }
}
