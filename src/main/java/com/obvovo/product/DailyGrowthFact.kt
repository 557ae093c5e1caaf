/*
 * Holds one calendar day's total earned and spent seconds.
 */
package com.obvovo.product

import java.time.LocalDate

data class DailyGrowthFact(
    val date: LocalDate,
    val earnSeconds: Long,
    val spendSeconds: Long,
)
