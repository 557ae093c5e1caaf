/*
 * Immutable snapshot of entertainment settings; limit and cap defaults come from
 * TimeEconomyPolicy, so an unconfigured state still has usable values.
 */
package com.obvovo.student

import com.obvovo.timeeconomy.TimeEconomyPolicy

data class StudentEntertainmentState(
    val configured: Boolean = false,
    val mode: EntertainmentMode = EntertainmentMode.DAILY_LIMIT,
    val dailyLimitSeconds: Long = TimeEconomyPolicy.studentDailyLimitDefaultSeconds,
    val tempAllowSeconds: Long = 0L,
    val rewardCapSeconds: Long = TimeEconomyPolicy.studentRewardDailyCapSeconds,
    val entertainmentPackages: Set<String> = emptySet(),
)
