/*
 * Per-source record of earned seconds, completion count and an integer sharePermille.
 */
package com.obvovo.insight

data class EarnBreakdown(
    val source: String,
    val earnedSeconds: Long,
    val completionCount: Int,
    val sharePermille: Int
)
