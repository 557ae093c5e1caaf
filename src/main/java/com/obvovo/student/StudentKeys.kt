/*
 * Holds the typed DataStore preference keys for student mode, including PIN attempt and lock-out
 * tracking, so every reader and writer uses one shared name and type per entry.
 */
package com.obvovo.student

import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey

internal object StudentKeys {
    val ENABLED = booleanPreferencesKey("student_mode_enabled")
    val OWNERSHIP = stringPreferencesKey("student_ownership_type")
    val PIN_CREDENTIAL = stringPreferencesKey("student_pin_credential")
    val PIN_FAILED = intPreferencesKey("student_pin_failed")
    val PIN_LOCKED_UNTIL = longPreferencesKey("student_pin_locked_until")
    val SETUP_AT = longPreferencesKey("student_setup_at")
}
