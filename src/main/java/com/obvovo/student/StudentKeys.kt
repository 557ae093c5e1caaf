package com.obvovo.student

import androidx.datastore.preferences.core.PreferencesKeys

/**
 * These key names identify stored data, so renaming one leaves values saved under the old name
 * unread.
 */
internal object StudentKeys {
    val ENABLED = PreferencesKeys.booleanKey("student_mode_enabled")
    val OWNERSHIP = PreferencesKeys.stringKey("student_ownership_type")
    val PIN_CREDENTIAL = PreferencesKeys.stringKey("student_pin_credential")
    val PIN_FAILED = PreferencesKeys.intKey("student_pin_failed")
    val PIN_LOCKED_UNTIL = PreferencesKeys.longKey("student_pin_locked_until")
    val SETUP_AT = PreferencesKeys.longKey("student_setup_at")
}
