/*
 * Weekdays for time-window rules, ordered Monday first so ordinals match DayOfWeek.
 */
package com.obvovo.timeeconomy

enum class TimeWindowWeekday {
    MON, TUE, WED, THU, FRI, SAT, SUN
}
