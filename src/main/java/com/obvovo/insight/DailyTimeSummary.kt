/*
 * Per-date totals in seconds plus event counts; netSeconds is stored as given, not derived here.
 */
package com.obvovo.insight

import java.time.LocalDate

data class DailyTimeSummary(
    val date: LocalDate,
    val earnedSeconds: Long,
    val spentSeconds: Long,
    val netSeconds: Long,
    val currentWalletSeconds: Long,
    val earnCompletionCount: Int,
    val spendEventCount: Int
)
