/*
 * Runs the protected-package removal on the IO dispatcher, so the store write happens off the
 * caller's thread while the caller suspends.
 */
package com.obvovo.ui

import com.obvovo.data.ProductionWalletStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeProtectedPackage(
    store: ProductionWalletStore,
    protectedPackages: Set<String>,
    pkg: String
) = withContext(Dispatchers.IO) {
    saveProtectedPackagesWithout(store, protectedPackages, pkg)
}
