/*
 * Filters activity facts to one scope and can narrow them to a day window given as
 * epoch-millisecond bounds, then builds recent lists and per-type second totals from the result.
 * Each query has two forms: one takes a fact list directly, and the other loads every fact from
 * ActivityFactsStore through a Context and passes it on. dayBounds turns a zone and an instant
 * into the half-open local-day window that the day queries expect.
 */
package com.obvovo.activity

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Projects activity facts into one scope. */
object ActivityProjection {

    fun factsFor(
        scope: ActivityProjectionScope,
        facts: List<ActivityFact>
    ): List<ActivityFact> = facts.filter { scope.matches(it) }

    fun todayFactsFor(
        scope: ActivityProjectionScope,
        facts: List<ActivityFact>,
        dayStartMs: Long,
        dayEndMs: Long
    ): List<ActivityFact> = factsFor(scope, facts).filter {
        // The range is half-open, so a fact completed exactly at dayEndMs, which is the next
        // midnight, belongs to the next day.
        it.completedAt in dayStartMs until dayEndMs
    }

    fun recentFactsFor(
        scope: ActivityProjectionScope,
        facts: List<ActivityFact>,
        limit: Int
    ): List<ActivityFact> {
        if (limit <= 0) return emptyList()
        // takeLast keeps the last limit facts in list order, and reversing puts the final one
        // first; e.g. facts a, b, c with limit 2 give c, b.
        return factsFor(scope, facts)
            .takeLast(limit)
            .reversed()
    }

    /**
     * Negative seconds count as zero, and any type whose total comes to zero is left out of the
     * map.
     */
    fun aggregateFor(
        scope: ActivityProjectionScope,
        facts: List<ActivityFact>,
        dayStartMs: Long,
        dayEndMs: Long
    ): Map<ActivityType, Long> =
        todayFactsFor(scope, facts, dayStartMs, dayEndMs)
            .groupBy { it.type }
            .mapValues { (_, grouped) ->
                grouped.sumOf { it.seconds.coerceAtLeast(0) }
            }
            .filterValues { it > 0L }

    fun factsFor(
        context: Context,
        scope: ActivityProjectionScope
    ): List<ActivityFact> = factsFor(scope, ActivityFactsStore.all(context))

    fun sessionsFor(
        context: Context,
        scope: ActivityProjectionScope
    ): List<ActivitySession> = ActivityFactsStore.toSessions(factsFor(context, scope))

    fun todayFactsFor(
        context: Context,
        scope: ActivityProjectionScope,
        zone: ZoneId = ZoneId.systemDefault(),
        now: Long = System.currentTimeMillis()
    ): List<ActivityFact> {
        val (start, end) = dayBounds(zone, now)
        return todayFactsFor(scope, ActivityFactsStore.all(context), start, end)
    }

    fun recentFactsFor(
        context: Context,
        scope: ActivityProjectionScope,
        limit: Int
    ): List<ActivityFact> = recentFactsFor(scope, ActivityFactsStore.all(context), limit)

    fun dayBounds(zone: ZoneId = ZoneId.systemDefault(), now: Long = System.currentTimeMillis()): Pair<Long, Long> {
        val today = localDate(now, zone)
        val start = today.atStartOfDay(zone).toInstant().toEpochMilli()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        return start to end
    }

    fun localDate(
        epochMs: Long,
        zone: ZoneId = ZoneId.systemDefault()
    ): LocalDate = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
}
