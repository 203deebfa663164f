// Stand-in for the host IDE platform: usage statistics, which the stand-in does not collect.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  /**
   * Empty here; the platform logs an IDE start usage event.
   */
  fun onIdeStart() {}
}
