/*
 * Holds one set of session durations, timing limits and the debug wallet cap.
 */
package com.obvovo.timeeconomy

data class TimeEconomyParameters(
    val focusDurationSeconds: Long,
    val readingDurationSeconds: Long,
    val exerciseDurationSeconds: Long,
    val studyDurationSeconds: Long,
    val voluntaryStopMinimumMs: Long,
    val sessionReturnGraceMs: Long,
    val debugWalletCapSeconds: Long,
)
