/*
 * Gives the minute limit for a date: one flat value, or a weekday and a weekend value when the
 * type is WEEKDAY_SCHEDULE, each clamped to 5..180.
 */
package com.obvovo.timeeconomy

import java.time.DayOfWeek
import java.time.LocalDate

data class DailyTimeRule(
    val type: DailyRuleType = DailyRuleType.BASIC_DAILY_LIMIT,
    val dailyLimitMinutes: Int = 30,
    val weekdayLimitMinutes: Int = 30,
    val weekendLimitMinutes: Int = 30
) {
    fun limitMinutes(date: LocalDate): Int {
        // A limit of 200 returns 180, and a limit of 0 returns 5.
        if (type != DailyRuleType.WEEKDAY_SCHEDULE) return dailyLimitMinutes.coerceIn(5, 180)
        return when (date.dayOfWeek) {
            DayOfWeek.MONDAY,
            DayOfWeek.TUESDAY,
            DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY,
            DayOfWeek.FRIDAY -> weekdayLimitMinutes.coerceIn(5, 180)
            DayOfWeek.SATURDAY,
            DayOfWeek.SUNDAY -> weekendLimitMinutes.coerceIn(5, 180)
        }
    }
}
