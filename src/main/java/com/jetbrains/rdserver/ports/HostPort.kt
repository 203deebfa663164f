/*
 * FixedHostPort yields the one-number range port..port, so FixedHostPort(0) binds whatever port
 * the system picks; DEFAULT offers the ten ports 5990 to 5999.
 */
package com.jetbrains.rdserver.ports

/** A port for clients to connect to: the host binds the first of [candidates] that is free. */
interface HostPort {
  val candidates: IntRange
}

class FixedHostPort(val port: Int) : HostPort {
  override val candidates: IntRange get() = port..port
}

object HostPorts {
  val DEFAULT: HostPort = object : HostPort {
    override val candidates: IntRange get() = 5990..5999
  }
}
