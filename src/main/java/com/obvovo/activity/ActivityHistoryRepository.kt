/*
 * Answers history queries over completed sessions that have a completion time, bucketed by local
 * calendar day in the given zone; the session supplier and the date function are called again on
 * every query.
 */
package com.obvovo.activity

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class ActivityHistoryRepository(
    private val sessions: () -> List<ActivitySession>,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val today: () -> LocalDate = { LocalDate.now(zone) }
) {
    fun completedBetween(start: LocalDate, end: LocalDate): List<ActivitySession> =
        sessions().filter { session ->
            session.status == ActivityStatus.COMPLETED &&
                session.completedAt != null &&
                Instant.ofEpochMilli(session.completedAt).atZone(zone).toLocalDate() in start..end
        }

    fun todaySessions(): List<ActivitySession> = completedBetween(today(), today())

    // Going back six days and including today gives seven calendar days, e.g. if today is the 10th
    // the window runs from the 4th through the 10th.
    fun lastSevenDays(): List<ActivitySession> = completedBetween(today().minusDays(6), today())

    fun secondsByType(): Map<ActivityType, Long> =
        lastSevenDays().groupBy { it.type }.mapValues { (_, items) ->
            items.sumOf { it.activeElapsedSeconds.coerceAtLeast(0) }
        }
}
