package com.obvovo.ui

/**
 * Local record of a study item's remembered position and earning counters, keyed by mediaId.
 */
internal data class StudyRecord(
    val mediaId: String,
    val positionMs: Long = 0L,            // remember-position + resume
    val durationMs: Long = 0L,
    val effectiveSeconds: Long = 0L,
    val settledEffectiveSeconds: Long = 0L,
    val earnedSeconds: Long = 0L,
    val lastPlayedAt: Long = 0L,
)
