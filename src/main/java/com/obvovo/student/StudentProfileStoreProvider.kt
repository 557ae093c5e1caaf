/*
 * Lazily builds a single StudentProfileStore over the application context's myTimeDataStore, with
 * double-checked locking so concurrent first calls share it.
 */
package com.obvovo.student

import android.content.Context
import com.obvovo.data.myTimeDataStore

/**
 * Process-wide holder for the [StudentProfileStore] backed by [getMyTimeDataStore].
 */
object StudentProfileStoreProvider {
    @Volatile
    private var instance: StudentProfileStore? = null

    fun get(context: Context): StudentProfileStore {
        val app = context.applicationContext
        val ds = app.myTimeDataStore
        // After the first call, the cached store is returned and the DataStore read above goes
        // unused.
        return instance ?: synchronized(this) {
            instance ?: StudentProfileStore(ds).also { instance = it }
        }
    }
}
