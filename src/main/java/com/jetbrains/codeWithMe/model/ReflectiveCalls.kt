/*
 * Resolves a handle made from an id and a key to System.getProperty or System.setProperty as a
 * reflective Method, and packArguments builds the argument array for invoking it.
 */
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** Methods called by handle rather than by name. */
object ReflectiveCalls {
  private const val HANDLE_MASK = 0xFFFFFFFFFFFFL
  private const val GET_SYSTEM_PROPERTY = 0xAB8601C9DA96L
  private const val SET_SYSTEM_PROPERTY = 0xE18842577C0BL

  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  /**
   * Only the low 48 bits of id xor key count: id 1 and key 2 give 3, which matches neither
   * constant, so it throws.
   */
  fun resolveMethod(id: Long, key: Long): Method = when ((id xor key) and HANDLE_MASK) {
    GET_SYSTEM_PROPERTY -> System::class.java.getMethod("getProperty", String::class.java)
    SET_SYSTEM_PROPERTY -> System::class.java.getMethod("setProperty", String::class.java, String::class.java)
    else -> throw NoSuchMethodException("No method has the handle of $id")
  }
}
