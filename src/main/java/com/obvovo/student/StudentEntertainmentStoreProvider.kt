/*
 * Lazily creates one shared StudentEntertainmentStore backed by the application-wide DataStore.
 */
package com.obvovo.student

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.obvovo.data.myTimeDataStore

/** Process-wide singleton so all callers observe the same state. */
object StudentEntertainmentStoreProvider {
    /**
     * Volatile so a store assigned inside the lock is visible to threads that read it without
     * locking.
     */
    @Volatile private var instance: StudentEntertainmentStore? = null

    fun get(context: Context): StudentEntertainmentStore {
        // Resolved on every call but used only when the store is first built.
        val dataStore: DataStore<Preferences> = context.applicationContext.myTimeDataStore
        return instance ?: synchronized(this) {
            // The second null check stops two threads that both missed the first check from each
            // building a store.
            instance ?: StudentEntertainmentStore(
                dataStore,
            ).also { instance = it }
        }
    }
}
