/*
 * Switches the daily rule to a weekday schedule with separate weekday and weekend minute limits.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveWeekdaySchedule(
    prefs: MutablePreferences,
    weekdayMinutes: Int,
    weekendMinutes: Int
) {
    prefs[MyTimePreferences.DAILY_RULE_TYPE] = "WEEKDAY_SCHEDULE"
    // Limits are clamped to 5..180 minutes, so 200 becomes 180 and 0 becomes 5.
    prefs[MyTimePreferences.WEEKDAY_LIMIT_MINUTES] = weekdayMinutes.coerceIn(5, 180)
    prefs[MyTimePreferences.WEEKEND_LIMIT_MINUTES] = weekendMinutes.coerceIn(5, 180)
}
