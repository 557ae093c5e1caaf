/*
 * Lazily creates one ProductionWalletStore per process with double-checked locking on a volatile
 * field, built from the application context.
 */
package com.obvovo.data

import android.content.Context

/**
 * Holds a single process-wide [ProductionWalletStore].
 */
object ProductionWalletStoreProvider {

    @Volatile
    private var instance: ProductionWalletStore? = null

    fun get(context: Context): ProductionWalletStore {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: ProductionWalletStore(context.applicationContext).also { instance = it }
        }
    }
}
