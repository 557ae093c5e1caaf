package com.obvovo.insight

import com.obvovo.timeeconomy.TimeRangeConfidence
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime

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
    while (cursor.toLocalDate().isBefore(end.toLocalDate())) {
        // atStartOfDay resolves to the first valid instant when midnight falls in a
        // daylight-saving gap, so the cursor always advances.
        val midnight = cursor.toLocalDate().plusDays(1).atStartOfDay(zoneId)
        slices += cursor.toLocalDate() to Duration.between(cursor, midnight).seconds.coerceAtLeast(0)
        cursor = midnight
    }
    slices += cursor.toLocalDate() to Duration.between(cursor, end).seconds.coerceAtLeast(0)
    // Drops zero-length slices; e.g. a session ending exactly at midnight yields an empty final
    // slice on the next date, which would otherwise get the remainder.
    val nonEmpty = slices.filter { it.second > 0 }
    if (nonEmpty.isEmpty()) {
        return listOf(AttributedTime(localDate(zoneId), type, amountSeconds))
    }
    // Proportions come from the wall-clock range, while the amount split is amountSeconds, which
    // need not equal the range length.
    val total = nonEmpty.sumOf { it.second }
    // Floor-divide non-final slices; final slice gets the
    // remainder so the sum is exactly the entry amount.
    var allocated = 0L
    return nonEmpty.mapIndexed { index, (date, seconds) ->
        val amount = if (index == nonEmpty.lastIndex) {
            // E.g. amount 100 over slices of 3600 and 1800 seconds (total 5400): the first gets
            // 100*3600/5400 = 66 and the last gets 100 - 66 = 34.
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
        // Unlike calendar attribution, an entry without a usable range contributes to no
        // time-of-day bucket.
        return emptyList()
    }
    val start = Instant.ofEpochMilli(meta.sessionStartedAt).atZone(zoneId)
    val end = Instant.ofEpochMilli(meta.sessionEndedAt).atZone(zoneId)

    val slices = splitByBucket(start, end)
    val total = slices.sumOf { it.second }
    if (total <= 0) return emptyList()
    var allocated = 0L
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
    // Terminates because every boundary from nextBucketBoundary lies after the cursor.
    while (cursor.isBefore(end)) {
        val nextBoundary = nextBucketBoundary(cursor)
        val sliceEnd = minOf(end, nextBoundary)
        val seconds = Duration.between(cursor, sliceEnd).seconds.coerceAtLeast(0)
        // The bucket is taken from the slice's start time. Slices shorter than one whole second
        // are dropped.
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
        // NIGHT spans both sides of midnight: before 05:00 it ends at 05:00, and from 22:00 it
        // ends at the next midnight.
        TimeOfDayBucket.NIGHT -> {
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
        // E.g. a cursor at 23:30 on day D gets a boundary of D+1 00:00. Without the extra day the
        // boundary would precede the cursor, and the loop in splitByBucket would not advance.
        date.plusDays(1)
    } else {
        date
    }
    return ZonedDateTime.of(alignedToSameDay, boundaryTime, cursor.zone)
}

// ── Arithmetic reductions (pure sums of conserved amounts) ─────

private fun List<WalletEntry>.earnedSeconds(): Long =
    filter { it.type == WalletEntryType.EARN }.sumOf { it.amountSeconds }

private fun List<WalletEntry>.spentSeconds(): Long =
    filter { it.type == WalletEntryType.SPEND }.sumOf { it.amountSeconds }

/**
 * Entry types other than EARN and SPEND affect neither side.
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
 * Zero-amount slices are not counted.
 */
internal fun List<AttributedTime>.attributedEarnCount(): Int =
    count { it.type == WalletEntryType.EARN && it.amountSeconds > 0 }

internal fun List<AttributedTime>.attributedSpendCount(): Int =
    count { it.type == WalletEntryType.SPEND && it.amountSeconds > 0 }

/** Nonnegative integer average over strictly positive values. */
internal fun List<Long>.positiveAverage(): Long {
    val positives = filter { it > 0 }
    // Floors the average; e.g. [0, 3, 4] gives 7 / 2 = 3. An empty list, or one with no positive
    // values, gives 0.
    return if (positives.isEmpty()) 0 else positives.sum() / positives.size
}
