package com.calvetro.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Returned from a DisposableEffect's effect block; removes the observer on dispose.
internal class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * The observer must be the same instance that was added, or removal does nothing.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
