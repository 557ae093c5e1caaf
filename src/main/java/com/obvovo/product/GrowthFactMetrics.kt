/*
 * Bundles today's and seven-day earn and spend totals, the daily series, per-package spend
 * rankings and unattributed spend.
 */
package com.obvovo.product

data class GrowthFactMetrics(
    val todayEarnSeconds: Long,
    val todaySpendSeconds: Long,
    val sevenDayEarnSeconds: Long,
    val sevenDaySpendSeconds: Long,
    val dailySeries: List<DailyGrowthFact>,
    val topApps: List<GrowthTopApp>,
    val todayTopApps: List<GrowthTopApp>,
    val unattributedSpendSeconds: Long,
)
