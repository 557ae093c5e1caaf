/*
 * Turns a wallet's ledger entries into a dashboard snapshot: daily and seven-day totals,
 * per-source breakdowns, ratios, a behaviour summary, insight cards, a session timeline and
 * time-of-day totals. buildSnapshot first drops entries dated after today, then spreads each
 * remaining entry over local calendar dates with calendarAttribution. Every date-based figure is
 * read from those per-date slices. The per-source breakdowns, timeline and time-of-day summary
 * work on the filtered entries directly, with timeOfDay splitting each one across time-of-day
 * buckets through bucketAttribution. All date and hour bucketing uses the injected zone, and
 * "today" comes from the injected provider, so results depend only on the inputs.
 */
package com.obvovo.insight

import com.obvovo.timeeconomy.TimeRangeConfidence
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

class TimeInsightEngine(
    private val zoneId: ZoneId,
    private val todayProvider: () -> LocalDate,
) {
    fun buildSnapshot(
        wallet: TimeWallet,
        entries: List<WalletEntry>,
        openingBalanceSeconds: Long = wallet.availableSeconds - entries.netSeconds(),
    ): TimeInsightSnapshot {
        val today = todayProvider()
        // Entries whose timestamp falls on a later local date than today are excluded from every
        // figure below.
        val safeEntries = entries.filter { !it.localDate(zoneId).isAfter(today) }
        val units = safeEntries.flatMap { it.calendarAttribution(zoneId) }
        val unitsByDate = units.groupBy { it.date }
        // Oldest first (today-6 up to today), which the running balance relies on, since it
        // accumulates in list order.
        val days7 = (6 downTo 0).map { today.minusDays(it.toLong()) }
        // Running balance starts from the opening balance and accumulates each day's net.
        var running = openingBalanceSeconds
        val dailyTrend = days7.map { date ->
            val dayUnits = unitsByDate[date].orEmpty()
            val earned = dayUnits.attributedEarnedSeconds()
            val spent = dayUnits.attributedSpentSeconds()
            // The running balance after each day is the opening balance plus the net of that day
            // and every earlier day in the window.
            running += earned - spent
            TimeTrendPoint(date, earned, spent, earned - spent, running)
        }
        val sevenDayUnits = days7.flatMap { unitsByDate[it].orEmpty() }
        // A day counts as observed if it has any earned or spent seconds; a day whose slices are
        // all zero does not count.
        val observedDays = dailyTrend.count { it.earnedSeconds > 0L || it.spentSeconds > 0L }
        val completeness = completeness(observedDays)
        // Today, the previous day and the seven-day summary all use the same attributed slices, so
        // a session crossing midnight contributes to both dates.
        val sevenDay = summary(today, wallet, sevenDayUnits)
        // Both breakdowns use every non-future entry by its full amount, not only the seven-day
        // window and not the per-date slices.
        val earn = earnBreakdown(safeEntries)
        val spend = spendBreakdown(safeEntries)
        val reinvestment = reinvestmentRate(sevenDay)
        val earnSpend = conversion(sevenDay)
        val behavior = behaviorPattern(dailyTrend, completeness)
        val cards = cards(completeness, observedDays, reinvestment, earnSpend, behavior, earn, spend)
        return TimeInsightSnapshot(
            today = summary(today, wallet, unitsByDate[today].orEmpty()),
            previousDay = summary(today.minusDays(1), wallet, unitsByDate[today.minusDays(1)].orEmpty()),
            sevenDay = sevenDay,
            earnBreakdown = earn,
            spendBreakdown = spend,
            trend = dailyTrend,
            wallet = wallet,
            openingBalanceSeconds = openingBalanceSeconds,
            dataCompleteness = completeness,
            observedDays = observedDays,
            legacyEventCount = safeEntries.count { it.metadata == null },
            metadataV1EventCount = safeEntries.count { it.metadata?.metadataVersion == 1 },
            timeReinvestmentRate = reinvestment,
            earnSpendConversion = earnSpend,
            behaviorPattern = behavior,
            insightCards = cards,
            timeline = timeline(safeEntries),
            timeOfDay = timeOfDay(safeEntries, completeness),
        )
    }

    /**
     * currentWalletSeconds is the wallet's present balance whatever date is summarised; the other
     * fields come from the slices passed in.
     */
    private fun summary(date: LocalDate, wallet: TimeWallet, units: List<AttributedTime>) = DailyTimeSummary(
        date = date,
        earnedSeconds = units.attributedEarnedSeconds(),
        spentSeconds = units.attributedSpentSeconds(),
        netSeconds = units.attributedNetSeconds(),
        currentWalletSeconds = wallet.availableSeconds,
        earnCompletionCount = units.attributedEarnCount(),
        spendEventCount = units.attributedSpendCount(),
    )

    private fun earnBreakdown(entries: List<WalletEntry>): List<EarnBreakdown> {
        val earn = entries.filter { it.type == WalletEntryType.EARN }
        val total = earn.sumOf { it.amountSeconds }
        // groupBy keeps first-appearance order and sortedByDescending is stable, so sources with
        // equal totals stay in ledger order.
        return earn.groupBy { it.source }.map { (category, values) ->
            val seconds = values.sumOf { it.amountSeconds }
            EarnBreakdown(category, seconds, values.size, share(seconds, total))
        }.sortedByDescending { it.earnedSeconds }
    }

    private fun spendBreakdown(entries: List<WalletEntry>): List<SpendBreakdown> {
        val spend = entries.filter { it.type == WalletEntryType.SPEND }
        val total = spend.sumOf { it.amountSeconds }
        return spend.groupBy { it.source }.map { (category, values) ->
            val seconds = values.sumOf { it.amountSeconds }
            SpendBreakdown(category, seconds, values.size, share(seconds, total))
        }.sortedByDescending { it.spentSeconds }
    }

    // Per-mille share of the total; 0 when the total is not positive.
    private fun share(value: Long, total: Long): Int = if (total <= 0) 0 else ((value * 1000L) / total).toInt()

    /**
     * Seven observed days give FULL, two to six give PARTIAL, and zero or one give INSUFFICIENT.
     */
    private fun completeness(observedDays: Int): DataCompleteness = when {
        observedDays >= 7 -> DataCompleteness.FULL
        observedDays >= 2 -> DataCompleteness.PARTIAL
        else -> DataCompleteness.INSUFFICIENT
    }

    private fun reinvestmentRate(summary: DailyTimeSummary): TimeReinvestmentRate {
        // Negative retention is clamped to zero, so spending more than was earned reports 0
        // retained rather than a deficit.
        val retained = (summary.earnedSeconds - summary.spentSeconds).coerceAtLeast(0L)
        return TimeReinvestmentRate(
            summary.earnedSeconds,
            summary.spentSeconds,
            retained,
            share(retained, summary.earnedSeconds),
            "This measures earned time not spent on protected entertainment; it does not prove what the retained time was used for.",
        )
    }

    private fun conversion(summary: DailyTimeSummary) = EarnSpendConversion(
        summary.earnedSeconds,
        summary.spentSeconds,
        (summary.earnedSeconds - summary.spentSeconds).coerceAtLeast(0L),
        share(summary.spentSeconds.coerceAtMost(summary.earnedSeconds), summary.earnedSeconds),
    )

    private fun behaviorPattern(
        trend: List<TimeTrendPoint>,
        completeness: DataCompleteness,
    ): BehaviorPattern {
        val active = trend.filter { it.earnedSeconds > 0L || it.spentSeconds > 0L }
        // Averages ignore zero values. A day that only spent contributes to the spend average but
        // not the earn average.
        val averageEarned = active.map { it.earnedSeconds }.positiveAverage()
        val averageSpent = active.map { it.spentSeconds }.positiveAverage()
        val facts = buildList {
            if (completeness == DataCompleteness.INSUFFICIENT) {
                add("${active.size} days of data. More insights unlock as your history grows.")
            } else {
                add("You earned time on ${active.count { it.earnedSeconds > 0L }} of the last 7 observed days.")
                add("You spent protected time on ${active.count { it.spentSeconds > 0L }} of the last 7 observed days.")
                add("Net time was positive on ${active.count { it.netSeconds > 0L }} observed days.")
            }
        }
        return BehaviorPattern(
            observedDays = active.size,
            completeness = completeness,
            earnPositiveDays = active.count { it.earnedSeconds > 0L },
            spendPositiveDays = active.count { it.spentSeconds > 0L },
            netPositiveDays = active.count { it.netSeconds > 0L },
            highEarnDays = active.filter { averageEarned > 0L && it.earnedSeconds > averageEarned }.map { it.date },
            highSpendDays = active.filter { averageSpent > 0L && it.spentSeconds > averageSpent }.map { it.date },
            facts = facts,
        )
    }

    private fun cards(
        completeness: DataCompleteness,
        observedDays: Int,
        reinvestment: TimeReinvestmentRate,
        conversion: EarnSpendConversion,
        behavior: BehaviorPattern,
        earn: List<EarnBreakdown>,
        spend: List<SpendBreakdown>,
    ): List<InsightCard> = listOf(
        InsightCard("data-completeness", InsightCardType.DATA_COMPLETENESS, "Data completeness", "$observedDays days of data", if (completeness == DataCompleteness.FULL) "Full 7-day insight available" else "More insights unlock as your history grows", "7 days", completeness),
        InsightCard("time-reinvestment", InsightCardType.TIME_REINVESTMENT, "Time retained", "${reinvestment.retainedPermille / 10}%", reinvestment.limitation, "7 days", completeness),
        InsightCard("earn-spend-conversion", InsightCardType.EARN_SPEND_CONVERSION, "Earn to spend", "${conversion.spendOfEarnedPermille / 10}%", "Share of earned time later spent on protected entertainment", "7 days", completeness),
        InsightCard("behavior-pattern", InsightCardType.BEHAVIOR_PATTERN, "7-day pattern", behavior.facts.firstOrNull() ?: "", behavior.facts.drop(1).joinToString(" "), "7 days", completeness),
        InsightCard("earn-category-contribution", InsightCardType.EARN_CATEGORY_CONTRIBUTION, "Top earn source", earn.firstOrNull()?.let { "${it.source} ${it.sharePermille / 10}%" } ?: "No Earn history", "Contribution is computed only from EARN ledger entries", "all recovered ledger", if (earn.isEmpty()) DataCompleteness.INSUFFICIENT else completeness),
        InsightCard("spend-concentration", InsightCardType.SPEND_CONCENTRATION, "Top spend source", spend.firstOrNull()?.let { "${it.source} ${it.sharePermille / 10}%" } ?: "No Spend history", "Source is used only when ledger records a reliable protected app/source", "all recovered ledger", if (spend.isEmpty()) DataCompleteness.INSUFFICIENT else completeness),
    )

    private fun timeline(entries: List<WalletEntry>): List<SessionTimelineItem> = entries.map { entry ->
        val metadata = entry.metadata
        // Unlike calendarAttribution, this check does not look at metadataVersion or
        // durationSeconds, so an entry can be PRECISE here yet fall back to its timestamp date in
        // the daily figures.
        val precision = when {
            metadata == null -> SessionPrecision.LEGACY_SETTLEMENT_ONLY
            metadata.timeRangeConfidence != TimeRangeConfidence.HIGH -> SessionPrecision.LOW_CONFIDENCE
            metadata.sessionEndedAt <= metadata.sessionStartedAt -> SessionPrecision.LOW_CONFIDENCE
            else -> SessionPrecision.PRECISE
        }
        SessionTimelineItem(
            id = entry.id,
            type = entry.type.name,
            source = metadata?.packageName ?: metadata?.earnType ?: entry.source,
            amountSeconds = entry.amountSeconds,
            durationSeconds = metadata?.durationSeconds ?: entry.amountSeconds,
            startedAt = if (precision == SessionPrecision.PRECISE) metadata?.sessionStartedAt else null,
            endedAt = if (precision == SessionPrecision.PRECISE) metadata?.sessionEndedAt else null,
            settledAt = metadata?.settledAt ?: entry.timestamp,
            precision = precision,
        )
    }.sortedByDescending { it.endedAt ?: it.settledAt }

    private fun timeOfDay(entries: List<WalletEntry>, completeness: DataCompleteness): List<TimeOfDaySummary> {
        // Entries without valid high-confidence metadata yield no slices, so these totals cover
        // only entries with a usable session range.
        val slices = entries.flatMap { entry -> entry.bucketAttribution(zoneId) }
        return TimeOfDayBucket.values().map { bucket ->
            val rows = slices.filter { it.bucket == bucket }
            val earned = rows.filter { it.type == WalletEntryType.EARN }.sumOf { it.amountSeconds }
            val spent = rows.filter { it.type == WalletEntryType.SPEND }.sumOf { it.amountSeconds }
            // One entry can produce several slices in the same bucket, so the count uses distinct
            // entry ids. A bucket with no slices is INSUFFICIENT regardless of the overall
            // completeness.
            TimeOfDaySummary(bucket, earned, spent, earned - spent, rows.map { it.entryId }.distinct().size, if (rows.isEmpty()) DataCompleteness.INSUFFICIENT else completeness)
        }
    }
}

/*
 * Stateless deterministic accumulator over immutable wallet ledger
 * entries. Derived only from ledger facts; no mutation, no reads of
 * mutable wallet state.
 *
 * Attribution rule: canonical attribution is the [WalletEntry.metadata]
 * session range when it is structurally valid and
 * `timeRangeConfidence == HIGH`; otherwise the entry attributes 100% to
 * the LOCAL calendar date of its timestamp. All date bucketing uses an
 * explicitly injected [ZoneId]; no default-timezone read appears
 * anywhere in this engine.
 */

internal fun WalletEntry.localDate(zoneId: ZoneId): LocalDate =
    Instant.ofEpochMilli(timestamp).atZone(zoneId).toLocalDate()

/**
 * Calendar attribution for one entry. Returns contiguous per-local-
 * date slices whose amounts conserve [WalletEntry.amountSeconds]
 * exactly. Integer division conserves by assigning the remainder
 * to the FINAL local-date slice.
 */
internal fun WalletEntry.calendarAttribution(zoneId: ZoneId): List<AttributedTime> {
    val meta = metadata
    // Any of these conditions makes the session range unusable, and the whole amount then goes to
    // the timestamp's local date.
    if (meta == null
        || meta.metadataVersion != 1
        || meta.timeRangeConfidence != TimeRangeConfidence.HIGH
        || meta.durationSeconds <= 0
        || meta.sessionEndedAt <= meta.sessionStartedAt
    ) {
        // Unavailable range: conservative calendar fallback by timestamp date.
        return listOf(AttributedTime(localDate(zoneId), type, amountSeconds))
    }
    val start = Instant.ofEpochMilli(meta.sessionStartedAt).atZone(zoneId)
    val end = Instant.ofEpochMilli(meta.sessionEndedAt).atZone(zoneId)
    if (!end.isAfter(start)) {
        return listOf(AttributedTime(localDate(zoneId), type, amountSeconds))
    }
    val slices = mutableListOf<Pair<LocalDate, Long>>()
    var cursor = start
    // Each pass cuts the range at the next local midnight, giving one slice per calendar date from
    // the start date up to but excluding the end date.
    while (cursor.toLocalDate().isBefore(end.toLocalDate())) {
        val midnight = cursor.toLocalDate().plusDays(1).atStartOfDay(zoneId)
        slices += cursor.toLocalDate() to Duration.between(cursor, midnight).seconds.coerceAtLeast(0)
        cursor = midnight
    }
    // The final slice runs from the last midnight, or the start if the session stays on one day,
    // to the end.
    slices += cursor.toLocalDate() to Duration.between(cursor, end).seconds.coerceAtLeast(0)
    // A session ending exactly at midnight leaves a zero-second final slice on the next date.
    // Dropping it keeps that date from receiving the remainder.
    val nonEmpty = slices.filter { it.second > 0 }
    if (nonEmpty.isEmpty()) {
        return listOf(AttributedTime(localDate(zoneId), type, amountSeconds))
    }
    val total = nonEmpty.sumOf { it.second }
    // Floor-divide non-final slices; final slice gets the
    // remainder so the sum is exactly the entry amount.
    var allocated = 0L
    // Slices are weighted by their share of the session length, not by the entry amount. For an
    // amount of 1001 over 23:00–01:00, the first date gets 1001*3600/7200 = 500 and the last date
    // gets 1001-500 = 501.
    return nonEmpty.mapIndexed { index, (date, seconds) ->
        val amount = if (index == nonEmpty.lastIndex) {
            amountSeconds - allocated
        } else {
            (amountSeconds * seconds) / total
        }.also { allocated += it }
        AttributedTime(date, type, amount)
    }
}

/**
 * Time-of-day attribution for one entry by range bucket only.
 * Slices conserve the entry amount by the same chronological
 * assign-remainder-to-final rule.
 */
internal fun WalletEntry.bucketAttribution(zoneId: ZoneId): List<BucketSlice> {
    val meta = metadata
    if (meta == null
        || meta.metadataVersion != 1
        || meta.timeRangeConfidence != TimeRangeConfidence.HIGH
        || meta.durationSeconds <= 0
        || meta.sessionEndedAt <= meta.sessionStartedAt
    ) {
        return emptyList()
    }
    val start = Instant.ofEpochMilli(meta.sessionStartedAt).atZone(zoneId)
    val end = Instant.ofEpochMilli(meta.sessionEndedAt).atZone(zoneId)

    val slices = splitByBucket(start, end)
    val total = slices.sumOf { it.second }
    // Returning empty here means the entry is absent from every time-of-day bucket, rather than
    // being placed by its timestamp.
    if (total <= 0) return emptyList()
    var allocated = 0L
    // The same floor-then-remainder split as calendarAttribution, so non-zero slices sum to
    // amountSeconds. Slices that floor to zero are removed afterwards, so short ranges with small
    // amounts may yield fewer slices than buckets crossed.
    return slices.mapIndexed { index, (bucket, seconds) ->
        val amount = if (index == slices.lastIndex) {
            amountSeconds - allocated
        } else {
            (amountSeconds * seconds) / total
        }.also { allocated += it }
        BucketSlice(id, bucket, type, amount)
    }.filter { it.amountSeconds > 0 }
}

private fun splitByBucket(
    start: ZonedDateTime,
    end: ZonedDateTime
): List<Pair<TimeOfDayBucket, Long>> {
    val out = mutableListOf<Pair<TimeOfDayBucket, Long>>()
    var cursor = start
    // Cuts the range at each bucket boundary and labels every piece by the bucket of its start
    // time. Neighbouring pieces in the same bucket are not merged, so a bucket can appear more
    // than once.
    while (cursor.isBefore(end)) {
        val nextBoundary = nextBucketBoundary(cursor)
        // The last piece stops at the session end instead of at the boundary.
        val sliceEnd = minOf(end, nextBoundary)
        val seconds = Duration.between(cursor, sliceEnd).seconds.coerceAtLeast(0)
        if (seconds > 0) out += TimeOfDayBucket.forTime(cursor.toLocalTime()) to seconds
        cursor = sliceEnd
    }
    return out
}

private fun nextBucketBoundary(cursor: ZonedDateTime): ZonedDateTime {
    val time = cursor.toLocalTime()
    val date = cursor.toLocalDate()
    val bucket = TimeOfDayBucket.forTime(time)
    val boundaryTime = when (bucket) {
        TimeOfDayBucket.MORNING -> LocalTime.NOON // 12:00
        TimeOfDayBucket.AFTERNOON -> LocalTime.of(17, 0) // 17:00 (evening)
        TimeOfDayBucket.EVENING -> LocalTime.of(22, 0) // 22:00 (night)
        TimeOfDayBucket.NIGHT -> {
            // Night is split at midnight: from 22:00 the next boundary is the following midnight,
            // and after midnight it is 05:00 on the same date.
            if (time < LocalTime.of(5, 0)) {
                LocalTime.of(5, 0) // 05:00 (morning)
            } else {
                LocalTime.MIDNIGHT
            }
        }
    }
    // A MIDNIGHT boundary reached from at/after 22:00 belongs to the
    // next day; every other boundary stays on the cursor's date.
    val alignedToSameDay = if (boundaryTime == LocalTime.MIDNIGHT
        && time >= LocalTime.of(22, 0)
    ) {
        date.plusDays(1)
    } else {
        date
    }
    // Built in the cursor's zone, so boundaries are local wall-clock times of the injected zone.
    return ZonedDateTime.of(alignedToSameDay, boundaryTime, cursor.zone)
}

// ── Arithmetic reductions (pure sums of conserved amounts) ─────

private fun List<WalletEntry>.earnedSeconds(): Long =
    filter { it.type == WalletEntryType.EARN }.sumOf { it.amountSeconds }

private fun List<WalletEntry>.spentSeconds(): Long =
    filter { it.type == WalletEntryType.SPEND }.sumOf { it.amountSeconds }

/**
 * Used for the default opening balance, where each entry counts by its full amount, unlike the
 * attributed reductions below.
 */
internal fun List<WalletEntry>.netSeconds(): Long =
    earnedSeconds() - spentSeconds()

internal fun List<AttributedTime>.attributedEarnedSeconds(): Long =
    filter { it.type == WalletEntryType.EARN }.sumOf { it.amountSeconds }

internal fun List<AttributedTime>.attributedSpentSeconds(): Long =
    filter { it.type == WalletEntryType.SPEND }.sumOf { it.amountSeconds }

internal fun List<AttributedTime>.attributedNetSeconds(): Long =
    attributedEarnedSeconds() - attributedSpentSeconds()

/**
 * Counts slices, not entries, so one earn session crossing midnight counts once on each date it
 * touches.
 */
internal fun List<AttributedTime>.attributedEarnCount(): Int =
    count { it.type == WalletEntryType.EARN && it.amountSeconds > 0 }

internal fun List<AttributedTime>.attributedSpendCount(): Int =
    count { it.type == WalletEntryType.SPEND && it.amountSeconds > 0 }

/** Nonnegative integer average over strictly positive values. */
internal fun List<Long>.positiveAverage(): Long {
    val positives = filter { it > 0 }
    // Integer division floors: positive values 100 and 201 give 150, and a list with no positive
    // values gives 0.
    return if (positives.isEmpty()) 0 else positives.sum() / positives.size
}
