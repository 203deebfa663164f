// Stand-in for the host IDE platform: telemetry spans, which the stand-in does not record.
package com.intellij.platform.diagnostic.telemetry.impl

inline fun <T> span(name: String, action: () -> T): T = action()
