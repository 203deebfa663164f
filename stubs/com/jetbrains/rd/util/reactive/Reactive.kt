// Stand-in for the host IDE platform's rd library: properties and a list that tells of its changes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

open class Property<T>(initial: T) {
  @Volatile
  var value: T = initial
    private set

  fun set(newValue: T) {
    value = newValue
  }
}

class OptProperty<T>(initial: T) : Property<T>(initial)

class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val handlers = CopyOnWriteArrayList<() -> Unit>()

  override val size: Int get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    changed()
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { changed() }

  override fun set(index: Int, element: T): T = items.set(index, element).also { changed() }

  /** Calls [handler] after each change until [lifetime] ends. */
  fun advise(lifetime: Lifetime, handler: () -> Unit) {
    // No replay of existing items, unlike rd, whose advise first reports each current element as
    // added.
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }

  private fun changed() = handlers.forEach { it() }
}
