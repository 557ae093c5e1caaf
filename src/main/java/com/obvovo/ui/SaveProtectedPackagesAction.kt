/*
 * Wraps saving one fixed protected-package set as a suspend call that can be run later.
 */
package com.obvovo.ui

import com.obvovo.data.ProductionWalletStore

class SaveProtectedPackagesAction(
    private val store: ProductionWalletStore,
    private val next: Set<String>,
) {
    suspend fun run() {
        store.saveProtectedPackages(next)
    }
}
