/*
 * Carries today and seven-day totals in seconds, both spent and earned, with per-type totals and
 * session lists.
 */
package com.obvovo.activity

internal data class HistoryData(
    val todaySeconds: Long,
    val sevenSeconds: Long,
    val todayEarnedSeconds: Long,
    val sevenEarnedSeconds: Long,
    val byType: Map<ActivityType, Long>,
    val today: List<ActivitySession>,
    val recent: List<ActivitySession>
)
