/*
 * Declares the typed keys for a Jetpack DataStore Preferences store, grouped by comments into lock
 * and verification state, the screen time wallet, rules, earn tracking and student mode. The
 * object holds no values itself: other code reads and writes the store through these keys. Each
 * key pairs a persisted name string with a value type, so renaming the string leaves any value
 * stored under the old name unread.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

object MyTimePreferences {
    val LOCK_ENABLED = booleanPreferencesKey("lock_enabled")
    val VERIFICATION_MODE = intPreferencesKey("verification_mode")
    val VERIFICATION_STATUS = stringPreferencesKey("verification_status")
    val TARGET_PACKAGE = stringPreferencesKey("target_package")
    val CURRENT_STEP = intPreferencesKey("current_step")
    /**
     * This key is long-typed, so its name must not be reused with another key type in the same
     * store.
     */
    val ACTIVE_STUDY_SECONDS = longPreferencesKey("active_study_seconds")
    val LESSON_COMPLETED = booleanPreferencesKey("lesson_completed")
    val QUIZ_SCORE = intPreferencesKey("quiz_score")
    val TODAY_COMPLETED = booleanPreferencesKey("today_completed")

    // Screen time economy
    val ECONOMY_DATE = stringPreferencesKey("economy_date")
    /**
     * The persisted name here is "wallet_available_seconds" rather than the property name; only
     * the string inside the key reaches storage.
     */
    val WALLET_AVAILABLE = longPreferencesKey("wallet_available_seconds")
    val WALLET_EARNED_TODAY = longPreferencesKey("wallet_earned_today")
    val WALLET_SPENT_TODAY = longPreferencesKey("wallet_spent_today")
    val WALLET_EARN_CLAIMED = booleanPreferencesKey("wallet_earn_claimed")
    val WALLET_LAST_EARN_TS = longPreferencesKey("wallet_last_earn_ts")
    val WALLET_LAST_SPEND_TS = longPreferencesKey("wallet_last_spend_ts")
    val WALLET_SESSION_START = longPreferencesKey("wallet_session_start")
    val WALLET_LAST_RESET_AT = longPreferencesKey("wallet_last_reset_at")

    val LAST_SUCCESSFUL_BLOCK_TS = longPreferencesKey("last_successful_block_ts")
    val LAST_SUCCESSFUL_BLOCK_TARGET = stringPreferencesKey("last_successful_block_target")

    val LAST_VERIFIED_AT = longPreferencesKey("last_verified_at")
    /**
     * A string set key, so adding a package name that is already present leaves the stored set
     * unchanged.
     */
    val PROTECTED_PACKAGES = stringSetPreferencesKey("protected_packages")

    /**
     * String keys with a _v1 suffix each hold a single text value; a key under a new suffix would
     * read as absent rather than returning the old text.
     */
    val WALLET_LEDGER = stringPreferencesKey("wallet_ledger_v1")

    val MAX_AVAILABLE_MINUTES = intPreferencesKey("max_available_minutes")
    val DAILY_RULE_TYPE = stringPreferencesKey("daily_rule_type")
    val WEEKDAY_LIMIT_MINUTES = intPreferencesKey("weekday_limit_minutes")
    val WEEKEND_LIMIT_MINUTES = intPreferencesKey("weekend_limit_minutes")
    val TIME_WINDOW_RULES = stringPreferencesKey("time_window_rules_v1")
    val FOCUS_SESSION = stringPreferencesKey("focus_session_v1")
    val NIGHT_PROTECTION = stringPreferencesKey("night_protection_v1")

    // Currently running earn session
    val RUNNING_EARN_SESSION = stringPreferencesKey("running_earn_session_v1")

    /**
     * Like every key here, this reads as null until something first writes it.
     */
    val PREFS_SCHEMA_VERSION = intPreferencesKey("prefs_schema_version")

    val EARN_TASKS_V1 = stringPreferencesKey("earn_tasks_v1")
    val EARN_LEDGER_V1 = stringPreferencesKey("earn_ledger_v1")
    val EARN_CREDIT_DATE = stringPreferencesKey("earn_credit_date")
    val EARN_CREDITED_V1 = stringPreferencesKey("earn_credited_v1")
    val FOCUS_ACTIVE_SECONDS = longPreferencesKey("focus_active_seconds")
    val READING_ACTIVE_SECONDS = longPreferencesKey("reading_active_seconds")

    // Student mode
    val STUDENT_MODE_ENABLED = booleanPreferencesKey("student_mode_enabled")
    val STUDENT_OWNERSHIP_TYPE = stringPreferencesKey("student_ownership_type")
    val STUDENT_PIN_CREDENTIAL = stringPreferencesKey("student_pin_credential")
    /**
     * An int key, while the key below is a long.
     */
    val STUDENT_PIN_FAILED = intPreferencesKey("student_pin_failed")
    val STUDENT_PIN_LOCKED_UNTIL = longPreferencesKey("student_pin_locked_until")
    val STUDENT_SETUP_AT = longPreferencesKey("student_setup_at")
}
