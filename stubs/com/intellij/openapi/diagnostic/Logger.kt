// Stand-in for the host IDE platform: a logger that writes to standard error.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  /** Trace is off in the stand-in. */
  fun trace(message: String) {}

  fun info(message: String) = log("INFO", message)

  fun warn(message: String) = log("WARN", message)

  fun error(message: String, t: Throwable? = null) {
    log("ERROR", message)
    t?.printStackTrace()
  }

  private fun log(level: String, message: String) = System.err.println("$level - $category - $message")

  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/** An exception that steers control flow rather than reports a fault. */
interface ControlFlowException
