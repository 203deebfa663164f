// Stand-in for the host IDE platform: the UI switches; the stand-in draws nothing.
package com.intellij.ui

object NewUiValue {
  @Volatile
  private var override: Boolean? = null

  fun isEnabled(): Boolean = override ?: true

  fun overrideNewUiForOneRemDevSession(newUi: Boolean) {
    override = newUi
  }
}

object ExperimentalUI {
  fun isNewUI(): Boolean = NewUiValue.isEnabled()
}

object IconManager {
  /** Icons are not drawn in the stand-in. */
  fun activate(impl: Any?) {}
}
