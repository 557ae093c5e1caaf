/*
 * Declares the typed DataStore preference keys under which the student entertainment settings are
 * saved and read back.
 */
package com.obvovo.student

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey

/** DataStore keys for student entertainment config. */
object StudentEntertainmentKeys {
    /**
     * The string names are the persisted identifiers, so changing one orphans values already saved
     * under the old name.
     */
    val ENT_CONFIGURED: Preferences.Key<Boolean> =
        booleanPreferencesKey("student_ent_configured")
    val ENT_MODE: Preferences.Key<String> =
        stringPreferencesKey("student_ent_mode")
    /**
     * Long-valued keys must be read and written as Long, since a key's type is fixed when it is
     * declared.
     */
    val ENT_DAILY_LIMIT: Preferences.Key<Long> =
        longPreferencesKey("student_ent_daily_limit_seconds")
    val ENT_TEMP_ALLOW: Preferences.Key<Long> =
        longPreferencesKey("student_ent_temp_allow_seconds")
    /**
     * Stored as a string alongside ENT_TEMP_ALLOW rather than inside it.
     */
    val ENT_TEMP_ALLOW_DATE: Preferences.Key<String> =
        stringPreferencesKey("student_ent_temp_allow_date")
    val ENT_REWARD_CAP: Preferences.Key<Long> =
        longPreferencesKey("student_ent_reward_cap_seconds")
    /**
     * Stores a set of strings, so duplicate entries collapse.
     */
    val ENT_PACKAGES: Preferences.Key<Set<String>> =
        stringSetPreferencesKey("student_ent_packages")
}
