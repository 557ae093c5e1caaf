/*
 * Gives a DisposableEffect a result that removes a lifecycle observer.
 */
package com.obvovo.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
  private val lifecycleOwner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition.
   */
  override fun dispose() {
    lifecycleOwner.lifecycle.removeObserver(observer)
  }
}
