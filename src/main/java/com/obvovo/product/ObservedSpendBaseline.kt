package com.obvovo.product

import java.time.LocalDate

/**
 * Spend status derived from usable SPEND rows in the wallet ledger.
 */
sealed class ObservedSpendBaseline {
    data class Building(
        val eligibleDays: Int,
        val requiredDays: Int = ObservedSpendBaselineRepository.REQUIRED_DAYS,
    ) : ObservedSpendBaseline()
    /**
     * Samples are oldest first, and baselineSeconds is the median of dailySpendSeconds.
     */
    data class Ready(
        val baselineSeconds: Long,
        val sampleDates: List<LocalDate>,
        val dailySpendSeconds: List<Long>,
    ) : ObservedSpendBaseline()
}
