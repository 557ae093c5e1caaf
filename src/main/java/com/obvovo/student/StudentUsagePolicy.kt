/*
 * Pure rules that decide when usage counts, add time that cannot go below zero, and compute the
 * entertainment time left from the allowances.
 */
package com.obvovo.student

object StudentUsagePolicy {
    /** Measure only when the foreground package is in [entertainmentPackages]. */
    fun shouldCountUsage(packageName: String?, entertainmentPackages: Set<String>): Boolean =
        packageName != null && packageName in entertainmentPackages

    /**
     * Negative inputs count as zero, so a negative delta never lowers the total.
     */
    fun accumulate(consumedSeconds: Long, deltaSeconds: Long): Long =
        consumedSeconds.coerceAtLeast(0L) + deltaSeconds.coerceAtLeast(0L)

    fun remainingSeconds(
        limitSeconds: Long,
        tempAllowSeconds: Long,
        earnedBonusSeconds: Long,
        consumedEntertainmentSeconds: Long
    ): Long {
        val total = limitSeconds.coerceAtLeast(0L) +
            tempAllowSeconds.coerceAtLeast(0L) +
            earnedBonusSeconds.coerceAtLeast(0L)
        // The result floors at zero. For example, a limit of 1800 plus a bonus of 300 with 2400
        // consumed leaves 0, not -300.
        return (total - consumedEntertainmentSeconds.coerceAtLeast(0L)).coerceAtLeast(0L)
    }
}
