/*
 * Lazily creates one shared StudentUsageStore over the application context's DataStore, using
 * double-checked locking on a volatile field.
 */
package com.obvovo.student

import android.content.Context
import com.obvovo.data.myTimeDataStore

object StudentUsageStoreProvider {
    @Volatile
    private var instance: StudentUsageStore? = null

    fun get(context: Context): StudentUsageStore {
        val appContext = context.applicationContext
        val dataStore = appContext.myTimeDataStore
        // Once it is set, every later call returns this same instance.
        return instance ?: synchronized(this) {
            instance ?: StudentUsageStore(dataStore).also { instance = it }
        }
    }
}
