/*
 * Lazily creates one process-wide RemovalProtectionStore over the application's myTimeDataStore,
 * using double-checked locking on a volatile field.
 */
package com.obvovo.removal

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.obvovo.data.myTimeDataStore

object RemovalProtectionStoreProvider {
    @Volatile private var instance: RemovalProtectionStore? = null

    fun get(context: Context): RemovalProtectionStore {
        val app = context.applicationContext
        val dataStore: DataStore<Preferences> = app.myTimeDataStore
        // The data store is looked up on every call, but only the first store created is kept, and
        // later contexts are ignored.
        return instance ?: synchronized(this) {
            instance ?: RemovalProtectionStore(dataStore).also { instance = it }
        }
    }
}
