/*
 * Stores a seconds limit as whole minutes and switches the daily rule to one limit shared by
 * weekdays and weekends.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveMaxAvailableSeconds(
    prefs: MutablePreferences,
    bounded: Long
) {
    // Integer division truncates, so 150 seconds is stored as 2 minutes.
    val minutes = (bounded / 60).toInt()
    prefs[MyTimePreferences.MAX_AVAILABLE_MINUTES] = minutes
    prefs[MyTimePreferences.DAILY_RULE_TYPE] = "BASIC_DAILY_LIMIT"
    prefs[MyTimePreferences.WEEKDAY_LIMIT_MINUTES] = minutes
    prefs[MyTimePreferences.WEEKEND_LIMIT_MINUTES] = minutes
}
