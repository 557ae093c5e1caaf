/*
 * Holds the student's daily summary for display, and formats a second count as whole minutes or as
 * seconds.
 */
package com.obvovo.student

data class StudentTodayView(
    val configured: Boolean,
    val remainingEntertainmentSeconds: Long,
    val learnedTodaySeconds: Long,
    val learnedCountToday: Int,
    val nextHint: String
)

/**
 * For example, 120 gives "2 分钟", while 90 gives "90 秒".
 */
internal fun formatMinutesOrSeconds(seconds: Long): String =
    if (seconds % 60L == 0L) {
        "${seconds / 60} 分钟"
    } else {
        "$seconds 秒"
    }
