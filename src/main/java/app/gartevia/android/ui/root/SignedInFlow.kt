package app.gartevia.android.ui.root

import app.gartevia.android.model.AppUser

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Represents whether the user is signed in, derived from whether the upstream user is non-null.
 */
class SignedInFlow(
    private val upstream: Flow<AppUser?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection of this flow starts a fresh collection of upstream.
        upstream.collect(SignedInCollector(collector))
    }
}

class SignedInCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<AppUser?> {
    override suspend fun emit(value: AppUser?) {
        // Emits once per upstream value, so consecutive non-null users each emit true again.
        collector.emit(value != null)
    }
}
