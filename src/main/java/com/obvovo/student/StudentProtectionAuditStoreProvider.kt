/*
 * Hands out one lazily created audit store per process, backed by the application's DataStore;
 * double-checked locking on the volatile field stops concurrent first calls from creating two.
 */
package com.obvovo.student

import android.content.Context
import com.obvovo.data.myTimeDataStore

object StudentProtectionAuditStoreProvider {
    @Volatile private var instance: StudentProtectionAuditStore? = null

    fun get(context: Context): StudentProtectionAuditStore {
        val app = context.applicationContext
        val store = app.myTimeDataStore
        return instance ?: synchronized(this) {
            instance ?: StudentProtectionAuditStore(store).also { instance = it }
        }
    }
}
