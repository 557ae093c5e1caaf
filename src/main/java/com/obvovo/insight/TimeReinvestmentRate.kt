/*
 * Earned and entertainment-spent seconds, retained share in permille, plus a limitation note.
 */
package com.obvovo.insight

data class TimeReinvestmentRate(
    val earnedSeconds: Long,
    val entertainmentSpentSeconds: Long,
    val retainedEarnedSeconds: Long,
    val retainedPermille: Int,
    val limitation: String
)
