/*
 * Per-bucket time-of-day totals: earned, spent and net seconds, session count and data
 * completeness.
 */
package com.obvovo.insight

data class TimeOfDaySummary(
    val bucket: TimeOfDayBucket,
    val earnedSeconds: Long,
    val spentSeconds: Long,
    val netSeconds: Long,
    val sessionCount: Int,
    val dataCompleteness: DataCompleteness
)
