/*
 * Decides whether a package's time window is active at a local date-time, and the list extension
 * blocks a package when any enabled rule for it matches.
 */
package com.obvovo.timeeconomy

import java.time.LocalDateTime
import java.time.LocalTime

data class TimeWindowRule(
    val id: String,
    val packageName: String,
    val weekdays: Set<TimeWindowWeekday>,
    val startTime: LocalTime,
    val endTime: LocalTime,
    val enabled: Boolean = true
) {
    fun matches(now: LocalDateTime): Boolean {
        if (!enabled || weekdays.isEmpty() || startTime == endTime) return false
        // This maps by ordinal, so the enum must stay in Monday-to-Sunday order as in DayOfWeek.
        val today = TimeWindowWeekday.entries[now.dayOfWeek.ordinal]
        val seconds = now.toLocalTime().toSecondOfDay()
        val startSeconds = startTime.toSecondOfDay()
        val endSeconds = endTime.toSecondOfDay()

        if (startSeconds < endSeconds) {
            return today in weekdays && seconds >= startSeconds && seconds < endSeconds
        }
        // Window wraps past midnight: the part after midnight belongs to the previous day's rule.
        if (seconds >= startSeconds) {
            return today in weekdays
        }
        // Example: a Friday 22:00–06:00 rule matches Saturday 03:00 because Friday is checked
        // here, but it does not match Friday 03:00.
        val previousDay = TimeWindowWeekday.entries[now.minusDays(1).dayOfWeek.ordinal]
        return previousDay in weekdays && seconds < endSeconds
    }
}

fun List<TimeWindowRule>.blocks(packageName: String, now: LocalDateTime): Boolean =
    any { it.packageName == packageName && it.matches(now) }
