/*
 * Runs SaveProtectedPackagesAction on the IO dispatcher to keep the save off the caller's thread;
 * run suspends until the save finishes.
 */
package com.obvovo.ui

import com.obvovo.data.ProductionWalletStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SaveProtectedPackagesOnIo(
    private val store: ProductionWalletStore,
    private val next: Set<String>,
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            SaveProtectedPackagesAction(store = store, next = next).run()
        }
    }
}
