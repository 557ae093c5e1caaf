/*
 * Holds one activity session; a new session is ACTIVE by default, with no completion time, zero
 * active elapsed seconds and timed-commitment evidence.
 */
package com.obvovo.activity

data class ActivitySession(
    val id: String,
    val type: ActivityType,
    val title: String,
    val requiredDurationSeconds: Long,
    val activeElapsedSeconds: Long = 0L,
    val startedAt: Long,
    val completedAt: Long? = null,
    val status: ActivityStatus = ActivityStatus.ACTIVE,
    val evidence: ActivityEvidence = ActivityEvidence.TIMED_COMMITMENT
)
