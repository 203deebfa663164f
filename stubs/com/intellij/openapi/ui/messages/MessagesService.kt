// Stand-in for the host IDE platform: message dialogs, headless, print what they show and answer the first option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import java.awt.Component
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, parentComponent: Component?, message: String?, title: String?,
                        options: Array<String>, icon: Icon?, doNotAskOption: Any?): Int {
    println("[$title] $message ${options.joinToString(" ") { "[$it]" }}")
    return 0
  }

  companion object {
    fun getInstance(): MessagesService = getApplication().getService(MessagesService::class.java)
  }
}
