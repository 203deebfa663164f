/*
 * Fetches a message from the messages.CodeWithMeUnattendedHostBundle resource bundle and fills its
 * placeholders with MessageFormat; an unknown key throws MissingResourceException.
 */
package com.jetbrains.rdserver.unattendedHost

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeUnattendedHostBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeUnattendedHostBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
