/*
 * Holds a seven-day total in seconds plus a per-ActivityType breakdown, both empty by default.
 */
package com.obvovo.ui

import com.obvovo.activity.ActivityType

data class RealWorldGrowthSummary(
    val sevenDaySeconds: Long = 0L,
    val byType: Map<ActivityType, Long> = emptyMap(),
)
