/*
 * Maps a clock time to a day-part bucket by testing fixed ranges in order.
 */
package com.obvovo.insight

import java.time.LocalTime

/** Local-time bucket of the day; NIGHT wraps past midnight. */
enum class TimeOfDayBucket(
    val label: String,
    val startInclusive: LocalTime,
    val endInclusive: LocalTime
) {
    MORNING("Morning", LocalTime.of(5, 0), LocalTime.of(11, 59, 59)),
    AFTERNOON("Afternoon", LocalTime.NOON, LocalTime.of(16, 59, 59)),
    EVENING("Evening", LocalTime.of(17, 0), LocalTime.of(21, 59, 59)),
    NIGHT("Night", LocalTime.of(22, 0), LocalTime.of(4, 59, 59));

    companion object {
        fun forTime(time: LocalTime): TimeOfDayBucket = when {
            // withNano(0) drops fractions, so 11:59:59.5 still counts as MORNING; otherwise it
            // fails this test and AFTERNOON's and falls to NIGHT.
            time >= MORNING.startInclusive && time.withNano(0) <= MORNING.endInclusive -> MORNING
            time >= AFTERNOON.startInclusive && time.withNano(0) <= AFTERNOON.endInclusive -> AFTERNOON
            time >= EVENING.startInclusive && time.withNano(0) <= EVENING.endInclusive -> EVENING
            else -> NIGHT
        }
    }
}
