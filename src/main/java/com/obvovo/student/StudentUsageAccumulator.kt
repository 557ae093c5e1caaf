/*
 * Works out today's consumed seconds from a stored total and its date key. A stored total whose
 * date differs from today is dropped.
 */
package com.obvovo.student

/**
 * Pure Kotlin rollover-safe accumulation.
 */
object StudentUsageAccumulator {
    data class Rollover(
        val consumedSeconds: Long,
        val dateKey: String
    )

    fun apply(
        storedConsumedSeconds: Long,
        storedDateKey: String,
        todayKey: String,
        deltaSeconds: Long
    ): Rollover {
        /**
         * A stale date restarts the count at zero: stored 300 for yesterday plus a delta of 60
         * gives 60, not 360.
         */
        val base = if (storedDateKey == todayKey) storedConsumedSeconds.coerceAtLeast(0L) else 0L
        val next = StudentUsagePolicy.accumulate(base, deltaSeconds)
        return Rollover(consumedSeconds = next, dateKey = todayKey)
    }

    fun valueFor(storedConsumedSeconds: Long, storedDateKey: String, todayKey: String): Long =
        if (storedDateKey == todayKey) {
            storedConsumedSeconds.coerceAtLeast(0L)
        } else {
            0L
        }
}
