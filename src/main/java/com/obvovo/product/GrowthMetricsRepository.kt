/*
 * Builds growth metrics from the wallet ledger for a seven-day window that ends today. read()
 * fetches every ledger entry once and keeps only those whose timestamp falls inside the window in
 * zoneId. From those entries it derives daily earn and spend sums, per-package spend rankings
 * through groupByPackage, and spend that has no package name. todayProvider can be passed in, so
 * callers can fix the window.
 */
package com.obvovo.product

import com.obvovo.timeeconomy.WalletEntryType
import com.obvovo.timeeconomy.WalletLedgerStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class GrowthMetricsRepository(
    private val store: WalletLedgerStore,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val todayProvider: () -> LocalDate = { LocalDate.now(zoneId) },
) {
    fun read(): GrowthFactMetrics {
        val today = todayProvider()
        // The window is inclusive: if today is the 10th, firstDay is the 4th and days runs from
        // the 4th to the 10th in order.
        val firstDay = today.minusDays(6)
        val days = (0L..6L).map { offset -> firstDay.plusDays(offset) }
        val entries = store.entries()
            .mapNotNull { entry ->
                val date = Instant.ofEpochMilli(entry.timestamp).atZone(zoneId).toLocalDate()
                // The day comes from the epoch-millis timestamp in zoneId, so an entry near
                // midnight depends on the zone.
                if (date in firstDay..today) date to entry else null
            }
        val dailySeries = days.map { date ->
            val dayEntries = entries.filter { it.first == date }.map { it.second }
            DailyGrowthFact(
                date = date,
                earnSeconds = dayEntries.filter { it.type == WalletEntryType.EARN }.sumOf { it.amountSeconds },
                spendSeconds = dayEntries.filter { it.type == WalletEntryType.SPEND }.sumOf { it.amountSeconds },
            )
        }
        val recentSpendEntries = entries.map { it.second }.filter { it.type == WalletEntryType.SPEND }
        val attributedSpends = recentSpendEntries
            .mapNotNull { entry -> entry.metadata?.packageName?.let { packageName -> packageName to entry.amountSeconds } }
        // Today's ranking keeps only positive spend amounts, while the seven-day ranking does not
        // filter by amount.
        val todaySpendEntries = entries
            .filter { it.first == today }
            .map { it.second }
            .filter { it.type == WalletEntryType.SPEND && it.amountSeconds > 0L }
        val todayAttributedSpends = todaySpendEntries
            .mapNotNull { entry -> entry.metadata?.packageName?.let { packageName -> packageName to entry.amountSeconds } }
        return GrowthFactMetrics(
            todayEarnSeconds = dailySeries.last().earnSeconds,
            todaySpendSeconds = dailySeries.last().spendSeconds,
            sevenDayEarnSeconds = dailySeries.sumOf { it.earnSeconds },
            sevenDaySpendSeconds = dailySeries.sumOf { it.spendSeconds },
            dailySeries = dailySeries,
            topApps = attributedSpends.groupByPackage(),
            todayTopApps = todayAttributedSpends.groupByPackage(),
            unattributedSpendSeconds = recentSpendEntries
                .filter { it.metadata?.packageName == null }
                .sumOf { it.amountSeconds },
        )
    }

    // Sums seconds per package and sorts them in descending order; (a,30),(b,50),(a,40) gives
    // a=70, then b=50, and ties keep first-seen order.
    private fun List<Pair<String, Long>>.groupByPackage(): List<GrowthTopApp> =
        groupBy { it.first }
            .map { (packageName, values) -> GrowthTopApp(packageName, values.sumOf { it.second }) }
            .sortedByDescending { it.spendSeconds }
}
