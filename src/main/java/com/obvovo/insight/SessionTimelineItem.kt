/*
 * Holds one timeline session, with its amount and duration in seconds; the start and end times may
 * be null, but the settlement time may not.
 */
package com.obvovo.insight

data class SessionTimelineItem(
    val id: String,
    val type: String,
    val source: String,
    val amountSeconds: Long,
    val durationSeconds: Long,
    val startedAt: Long?,
    val endedAt: Long?,
    val settledAt: Long,
    val precision: SessionPrecision
)
