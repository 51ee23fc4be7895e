/*
 * Removes a lifecycle observer from its owner when the Compose effect that returns this object is
 * disposed.
 */
package app.gartevia.android.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal the observer would stay registered after the effect leaves
        // composition.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
