/*
 * Defines the two preference keys: one for consumed entertainment seconds and one for the date
 * those seconds belong to.
 */
package com.obvovo.student

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey

/**
 * DataStore keys for student entertainment consumed time.
 */
object StudentUsageKeys {
    val USAGE_CONSUMED = longPreferencesKey("student_usage_consumed_seconds")
    val USAGE_DATE = stringPreferencesKey("student_usage_date")
}
