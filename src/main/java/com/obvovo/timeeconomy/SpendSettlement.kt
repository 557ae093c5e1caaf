/*
 * Immutable record of one settled session, as passed to onSpendCommitted. Elapsed-realtime bounds
 * give the billed seconds, and the wall-clock fields give its calendar range.
 */
package com.obvovo.timeeconomy

data class SpendSettlement(
    val packageName: String,
    val sessionId: Long,
    val startedAtElapsedRealtime: Long,
    val settledAtElapsedRealtime: Long,
    val settledSeconds: Long,
    val startedAtWallClock: Long? = null,
    val endedAtWallClock: Long? = null,
    val settledAtWallClock: Long? = null,
    val timeRangeConfidence: TimeRangeConfidence = TimeRangeConfidence.HIGH
)
