package com.obvovo.student

import com.obvovo.activity.ActivityFact
import com.obvovo.timeeconomy.TimeEconomyPolicy
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.ranges.coerceAtLeast

/**
 * Student entertainment reward is derived from ActivityFact (local, same-day only).
 */
object StudentRewardPolicy {
    /** Stable id for dedup; based on completedAt + type to avoid double counting. */
    fun factId(fact: ActivityFact): String = "fact:${fact.completedAt}:${fact.type.name}"

    /** One fact -> reward seconds: seconds * ratio / 100, negatives clamped to 0. */
    fun rewardSeconds(fact: ActivityFact, ratioPercent: Long): Long =
        (fact.seconds.coerceAtLeast(0) * ratioPercent.coerceAtLeast(0)) / 100L

    /**
     * Sum rewards for facts completed in [dayStartMs, dayEndMs), with same-id dedup,
     * capped at `capSeconds`. Returns 0 when `capSeconds` is not positive.
     */
    fun earnedBonusSeconds(
        facts: List<ActivityFact>,
        dayStartMs: Long,
        dayEndMs: Long,
        ratioPercent: Long,
        capSeconds: Long,
    ): Long {
        // A non-positive cap yields 0 even when qualifying facts exist.
        if (capSeconds <= 0L) return 0L
        val seen = HashSet<String>()
        var sum = 0L
        facts.forEach { f ->
            if (f.completedAt < dayStartMs || f.completedAt >= dayEndMs) return@forEach
            val id = factId(f)
            // seen.add is false for a repeated id, so facts with the same completedAt and type
            // count once. The first one in the list wins, even if seconds differ.
            if (seen.add(id)) {
                // Integer division truncates: 1200 s at 50% gives 600, and 199 s at 50% gives 99.
                sum += rewardSeconds(f, ratioPercent)
            }
        }
        // The cap applies to the deduplicated total, not per fact: a sum of 900 with a cap of 600
        // returns 600.
        return minOf(sum, capSeconds)
    }

    /**
     * Completed task count for the same day.
     * Follows the same dayStart/dayEnd window and source-ID dedup as reward.
     */
    fun completedCountToday(
        facts: List<ActivityFact>,
        dayStartMs: Long,
        dayEndMs: Long,
    ): Int {
        val seen = HashSet<String>()
        facts.forEach { f ->
            val t = f.completedAt
            // Same half-open window as earnedBonusSeconds, so this count matches the facts that
            // earned a reward.
            if (t in dayStartMs until dayEndMs) {
                seen.add(factId(f))
            }
        }
        return seen.size
    }

    /** Local-midnight bounds of the day containing `now`. */
    fun dayBounds(zone: ZoneId = ZoneId.systemDefault(), now: Long = System.currentTimeMillis()): Pair<Long, Long> {
        val day = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val start = day.atStartOfDay(zone).toInstant().toEpochMilli()
        // End is the next day's local midnight rather than start + 24 h, so 23- or 25-hour DST
        // days are bounded correctly.
        val end = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return start to end
    }

    /**
     * Reward earned from facts completed on the day of `now`, using the student reward ratio
     * and capped at policy.rewardCapSeconds.
     */
    fun earnedBonusToday(
        facts: List<ActivityFact>,
        policy: StudentEntertainmentState,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis(),
    ): Long {
        val (dayStart, dayEnd) = dayBounds(zone, now)
        return earnedBonusSeconds(
            facts,
            dayStart,
            dayEnd,
            TimeEconomyPolicy.studentRewardRatioPercent,
            policy.rewardCapSeconds,
        )
    }

    fun toLocalInstant(epochMs: Long, zone: ZoneId = ZoneId.systemDefault()): Instant =
        Instant.ofEpochMilli(epochMs).atZone(zone).toInstant()
}
