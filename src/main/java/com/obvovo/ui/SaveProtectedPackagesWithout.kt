/*
 * Saves a new set without pkg. If pkg is absent, the unchanged set is still saved.
 */
package com.obvovo.ui

import com.obvovo.data.ProductionWalletStore

internal fun saveProtectedPackagesWithout(
    store: ProductionWalletStore,
    protectedPackages: Set<String>,
    pkg: String
) {
    store.saveProtectedPackages(protectedPackages - pkg)
}
