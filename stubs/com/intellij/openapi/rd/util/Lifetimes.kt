// Stand-in for the host IDE platform: the application's lifetime.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

val Application.lifetime: Lifetime get() = lifetimeDefinition
