/*
 * Swaps System.out for an autoflushing in-memory stream, and the finally block restores the
 * original even when action throws.
 */
package com.jetbrains.rdserver.unattendedHost

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Runs [action] and returns what it printed to standard output. */
fun captureStdout(action: () -> Unit): String {
  val original = System.out
  val buffer = ByteArrayOutputStream()
  System.setOut(PrintStream(buffer, true))
  try {
    action()
  }
  finally {
    System.setOut(original)
  }
  return buffer.toString()
}
