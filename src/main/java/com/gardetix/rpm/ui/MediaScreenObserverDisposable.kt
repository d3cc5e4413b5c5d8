/*
 * Acts as a DisposableEffect's cleanup result, detaching an observer from a Lifecycle passed in
 * directly.
 */
package com.gardetix.rpm.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class MediaScreenObserverDisposable(
  private val lifecycle: Lifecycle,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Compose calls this on leaving composition or when keys change.
   */
  override fun dispose() {
    lifecycle.removeObserver(observer)
  }
}
