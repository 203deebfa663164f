// Stand-in for the host IDE platform: the application as a property.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application get() = getApplication()
