// Stand-in for the host IDE platform: a typed key of user data.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString(): String = name
}
