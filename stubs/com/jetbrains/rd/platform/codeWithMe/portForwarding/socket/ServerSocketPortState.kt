// Stand-in for the host IDE platform: the state of the socket behind a forwarded port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

sealed interface ServerSocketPortState {
  data object Listening : ServerSocketPortState
  data class Failed(val reason: String) : ServerSocketPortState
}
