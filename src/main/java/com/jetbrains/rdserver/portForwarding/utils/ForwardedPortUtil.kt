/*
 * Decides whether a forwarded port belongs to the platform simply by returning its isInternal
 * flag.
 */
package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  /** A port that the platform forwards for itself, which the user is not shown. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.isInternal
}
