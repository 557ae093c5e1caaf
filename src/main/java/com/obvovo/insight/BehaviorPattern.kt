/*
 * Immutable bundle of day counts, one completeness level, two date lists and text facts; equality
 * compares every field, including list order.
 */
package com.obvovo.insight

import java.time.LocalDate

data class BehaviorPattern(
    val observedDays: Int,
    val completeness: DataCompleteness,
    val earnPositiveDays: Int,
    val spendPositiveDays: Int,
    val netPositiveDays: Int,
    val highEarnDays: List<LocalDate>,
    val highSpendDays: List<LocalDate>,
    val facts: List<String>
)
