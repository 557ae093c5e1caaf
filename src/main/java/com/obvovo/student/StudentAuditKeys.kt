package com.obvovo.student

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey

/** DataStore keys for the student audit trail. */
object StudentAuditKeys {
    /**
     * Holds the whole trail as one string produced by StudentAuditLog.encode.
     */
    val AUDIT_LOG: Preferences.Key<String> = stringPreferencesKey("student_audit_log")
}
