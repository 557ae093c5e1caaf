package com.obvovo.student

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** Default student profile id, used when none is stored. */
const val DEFAULT_STUDENT_PROFILE_ID: String = "student_default_v1"

/**
 * Reads/writes [StudentProfileStore.KEY_PROFILE_ID] in the given preferences DataStore;
 * a missing or blank value resolves to [DEFAULT_STUDENT_PROFILE_ID].
 */
class StudentProfileStore(private val dataStore: DataStore<Preferences>) {
    /**
     * Emits again on every DataStore change; a blank value is treated like a missing one.
     */
    val activeProfileId: Flow<String> = dataStore.data.map { prefs ->
        prefs[KEY_PROFILE_ID]?.takeIf { it.isNotBlank() } ?: DEFAULT_STUDENT_PROFILE_ID
    }

    suspend fun activeProfileId(): String =
        dataStore.data.first()[KEY_PROFILE_ID]?.takeIf { it.isNotBlank() } ?: DEFAULT_STUDENT_PROFILE_ID

    /** Stores the default id if none (or a blank one) is stored yet (idempotent). */
    suspend fun ensureInitialized() =
        withContext(Dispatchers.IO) {
            // The check and the write run in one atomic edit, so a non-blank id stored meanwhile
            // is never overwritten.
            dataStore.edit { prefs ->
                if (prefs[KEY_PROFILE_ID].isNullOrBlank()) {
                    prefs[KEY_PROFILE_ID] = DEFAULT_STUDENT_PROFILE_ID
                }
            }
        }

    private companion object {
        /**
         * This name is the persisted key; renaming it loses stored ids.
         */
        val KEY_PROFILE_ID = stringPreferencesKey("student_profile_id")
    }
}
