package com.obvovo.student

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.PreferencesKeys

/**
 * DataStore keys for student entertainment consumed time.
 */
object StudentUsageKeys {
    /**
     * Both keys are written together; consumed seconds only count for the stored date.
     */
    val USAGE_CONSUMED = PreferencesKeys.longKey("student_usage_consumed_seconds")
    val USAGE_DATE = PreferencesKeys.stringKey("student_usage_date")
}
