/*
 * Acts as the cleanup result of a Compose DisposableEffect, removing a lifecycle observer so it
 * stops getting events.
 */
package com.gardetix.rpm.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class FuncoesGridObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Compose calls this when the effect leaves composition or its keys change.
   */
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
