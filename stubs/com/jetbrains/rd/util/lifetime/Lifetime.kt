// Stand-in for the host IDE platform's rd library: lifetimes.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

open class Lifetime internal constructor() {
  private val terminationActions = CopyOnWriteArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    if (isAlive) terminationActions.add(action) else action()
  }

  protected fun terminateLifetime() {
    isAlive = false
    terminationActions.reversed().forEach { it() }
    terminationActions.clear()
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateLifetime()
}
