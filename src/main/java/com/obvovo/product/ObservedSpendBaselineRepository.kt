/*
 * Computes a typical daily spend from the wallet ledger. SPEND rows are summed per local day, and
 * a day counts only if it is before today, has ledger spend and passes the quality repository's
 * candidate check. With seven such days, the newest seven give a median and their per-day values.
 * With fewer, the result is a Building count.
 */
package com.obvovo.product

import android.content.Context
import com.obvovo.analytics.DailyDataQualityRepository
import com.obvovo.timeeconomy.WalletEntryType
import com.obvovo.timeeconomy.WalletLedgerStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class ObservedSpendBaselineRepository(
    private val store: WalletLedgerStore,
    private val quality: DailyDataQualityRepository,
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val todayProvider: () -> LocalDate = { LocalDate.now(zoneId) },
) {
    fun read(): ObservedSpendBaseline {
        val today = todayProvider()
        // Negative amounts are clamped to zero before summing. So a day whose SPEND rows are all
        // zero or negative still appears here, with a total of 0.
        val spendByDay = store.entries()
            .asSequence()
            .filter { it.type == WalletEntryType.SPEND }
            .groupBy { Instant.ofEpochMilli(it.timestamp).atZone(zoneId).toLocalDate() }
            .mapValues { (_, rows) -> rows.sumOf { it.amountSeconds.coerceAtLeast(0L) } }

        // Quality records drive the day list. A ledger day with no quality record is never a
        // sample, and a record with an unparseable date is skipped.
        val eligible = quality.records()
            .asSequence()
            .mapNotNull { record ->
                val date = runCatching { LocalDate.parse(record.localDate) }.getOrNull() ?: return@mapNotNull null
                // Today and later dates are dropped, so only days strictly before today count.
                if (!date.isBefore(today)) return@mapNotNull null
                val spend = spendByDay[date] ?: return@mapNotNull null
                // hasSpendObserved is false when the day's clamped total is 0.
                val assessment = quality.assess(record, today, hasSpendObserved = spend > 0L, zone = zoneId)
                // distinctBy runs before sorting, so when records repeat a date, the first one in
                // records order wins.
                if (assessment.isCandidate()) date to spend else null
            }
            .distinctBy { it.first }
            .sortedByDescending { it.first }
            .take(REQUIRED_DAYS)
            .toList()

        // Building reports between 0 and 6 eligible days.
        if (eligible.size < REQUIRED_DAYS) return ObservedSpendBaseline.Building(eligible.size)
        val newestFirst = eligible
        // Samples run oldest to newest, and sampleDates and dailySpendSeconds share that order.
        // Example: spends 10,70,30,50,20,60,40 sort to 10..70, and index 3 gives 40.
        val samples = newestFirst.reversed()
        // Median of the daily spend samples.
        val baseline = samples.map { it.second }.sorted()[REQUIRED_DAYS / 2]
        return ObservedSpendBaseline.Ready(
            baselineSeconds = baseline,
            sampleDates = samples.map { it.first },
            dailySpendSeconds = samples.map { it.second },
        )
    }

    companion object {
        /**
         * Also fixes the median index, REQUIRED_DAYS / 2 = 3.
         */
        const val REQUIRED_DAYS = 7
        fun from(context: Context, store: WalletLedgerStore): ObservedSpendBaselineRepository =
            ObservedSpendBaselineRepository(store, DailyDataQualityRepository.from(context))
    }
}
