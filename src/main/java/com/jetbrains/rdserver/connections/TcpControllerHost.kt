/*
 * Application service that collects each http and client link pair in the order they are added,
 * keeping duplicates; the copy-on-write list lets the status writer iterate while other threads
 * add.
 */
package com.jetbrains.rdserver.connections

import com.intellij.util.getApplication
import java.util.concurrent.CopyOnWriteArrayList

class TcpControllerHost {
  /** The http and client links that clients can join by, as pairs. */
  val connectionUrls = CopyOnWriteArrayList<Pair<String, String>>()

  fun trackConnectionUrl(httpUrl: String, clientUrl: String) {
    connectionUrls.add(httpUrl to clientUrl)
  }

  companion object {
    fun getInstance(): TcpControllerHost = getApplication().getService(TcpControllerHost::class.java)
  }
}
