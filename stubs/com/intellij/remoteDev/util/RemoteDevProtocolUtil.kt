// Stand-in for the host IDE platform: the links that let a client join over SSH, in a format of the stand-in's own.
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    linkedMapOf("host" to host, "port" to port.toString(), "user" to user, "projectPath" to projectPath, "idePath" to idePath)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.invalid/ssh#" + query(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev-client://connect/ssh#" + query(params)

  private fun query(params: Map<String, String>) =
    params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
}
