// Stand-in for the host IDE platform: its common message bundle.
package com.intellij

import java.text.MessageFormat

object CommonBundle {
  /**
   * Holds just title.error; the platform bundle has many more keys.
   */
  private val messages = mapOf("title.error" to "Error")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(messages.getValue(key), *params)
}
