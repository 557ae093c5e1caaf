/*
 * Lazily builds one shared StudentOwnershipStore with double-checked locking, backed by the
 * application context's DataStore.
 */
package com.obvovo.student

import android.content.Context
import com.obvovo.data.myTimeDataStore

object StudentOwnershipStoreProvider {
    @Volatile private var instance: StudentOwnershipStore? = null

    fun get(context: Context): StudentOwnershipStore =
        instance ?: synchronized(this) {
            instance ?: StudentOwnershipStore(context.applicationContext.myTimeDataStore).also { instance = it }
        }
}
