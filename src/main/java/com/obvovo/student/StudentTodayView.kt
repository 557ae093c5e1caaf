package com.obvovo.student

/**
 * Today's state for a student; all durations are in seconds.
 */
data class StudentTodayView(
    val configured: Boolean,
    val remainingEntertainmentSeconds: Long,
    val learnedTodaySeconds: Long,
    val learnedCountToday: Int,
    val nextHint: String
)
