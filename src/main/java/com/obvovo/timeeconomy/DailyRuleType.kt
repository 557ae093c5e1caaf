/*
 * Names the two ways DailyTimeRule picks a day's minute limit.
 */
package com.obvovo.timeeconomy

enum class DailyRuleType {
    BASIC_DAILY_LIMIT,
    WEEKDAY_SCHEDULE
}
