package com.obvovo.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * Returns only once loaded emits true, so the result is always true.
 */
private class AwaitLoaded(
    private val store: ProductionWalletStore,
) {

    // Suspends until the store's loaded flow reports that loading has finished.
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        store.loaded.first { it }
}
