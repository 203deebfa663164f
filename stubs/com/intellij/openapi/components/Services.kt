// Stand-in for the host IDE platform: services of the application.
package com.intellij.openapi.components

import com.intellij.openapi.application.Application

/**
 * Never suspends and calls getService directly.
 */
suspend inline fun <reified T : Any> Application.serviceAsync(): T = getService(T::class.java)
