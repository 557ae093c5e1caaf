/*
 * Builds a usage summary from the platform's usage-events log by pairing activity resume and
 * pause/stop events into per-app foreground bouts over the last seven local days. From those
 * bouts, loadSnapshot derives today's and yesterday's totals, a seven-day series, an app ranking,
 * today's hourly split, fragmentation counts, the longest bout and two one-hour windows.
 * loadSnapshotCached keeps the most recent result in companion state shared by every instance, and
 * cachedSnapshot reads it back while it is within a time limit.
 */
package com.obvovo.insight

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class UsageStatsSource(private val context: Context) {
    /**
     * granted is false only for the all-zero result built when usage access is missing; seconds
     * fields are whole seconds truncated from milliseconds.
     */
    data class Snapshot(
        val granted: Boolean,
        val today: DailyUsage,
        val yesterday: DailyUsage,
        val ranking: List<AppUsage>,
        val sevenDays: List<DailyUsage>,
        val hourly: List<Long>,
        val fragmentation: Fragmentation,
        val longest: LongestBout?,
        val beforeSleepSeconds: Long,
        val afterWakeSeconds: Long,
    )

    data class AppUsage(val packageName: String, val label: String, val foregroundSeconds: Long, val openCount: Int)
    data class DailyUsage(val date: LocalDate, val totalSeconds: Long)
    data class LongestBout(val packageName: String, val label: String, val seconds: Long, val startedAt: Long, val endedAt: Long)
    data class Fragmentation(val switches: Int, val underOneMinute: Int, val oneToFiveMinutes: Int, val overFiveMinutes: Int)

    /**
     * Read once per instance, so day boundaries follow the zone in effect when the source was
     * created.
     */
    private val zone: ZoneId = ZoneId.systemDefault()

    fun cachedSnapshot(
        maxAgeMillis: Long = CACHE_TTL_MILLIS,
        now: Long = System.currentTimeMillis(),
    ): Snapshot? {
        /**
         * Returns null when nothing is cached or the entry is too old; the age test is inclusive,
         * so an entry stored at 1000 is still returned at 61000 with the 60000 default.
         */
        synchronized(cacheLock) {
            val snapshot = cachedSnapshot ?: return null
            return snapshot.takeIf { now - cachedAtMillis <= maxAgeMillis }
        }
    }

    /**
     * The load itself runs outside the lock, so concurrent callers can each load before one of
     * them stores its result.
     */
    fun loadSnapshotCached(now: Long = System.currentTimeMillis()): Snapshot {
        cachedSnapshot(now = now)?.let { return it }
        val snapshot = loadSnapshot(now)
        synchronized(cacheLock) {
            cachedSnapshot = snapshot
            cachedAtMillis = now
        }
        return snapshot
    }

    /**
     * Only MODE_ALLOWED counts as granted; any other mode, or a missing AppOpsManager, yields
     * false.
     */
    fun hasUsageAccess(): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as? AppOpsManager ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun loadSnapshot(now: Long = System.currentTimeMillis()): Snapshot {
        if (!hasUsageAccess()) {
            val empty = DailyUsage(LocalDate.now(zone), 0)
            // Keeps the same shape as a granted result: seven dated zero days oldest first and 24
            // zero hours.
            return Snapshot(false, empty, empty.copy(date = empty.date.minusDays(1)), emptyList(), (6 downTo 0).map { DailyUsage(empty.date.minusDays(it.toLong()), 0) }, List(24) { 0L }, Fragmentation(0, 0, 0, 0), null, 0, 0)
        }
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val yesterdayStart = start - TimeUnit.DAYS.toMillis(1)
        val weekStart = start - TimeUnit.DAYS.toMillis(6)
        // The query runs one minute past now, and a bout still open after the last event is closed
        // at this same end time.
        val end = now + TimeUnit.MINUTES.toMillis(1)
        val events = usm.queryEvents(weekStart, end)
        // Each bout is (package, start millis, end millis) and is added only when its end is after
        // its start.
        val bouts = mutableListOf<Triple<String, Long, Long>>()
        var foreground: Pair<String, Long>? = null
        val openCount = mutableMapOf<String, Int>()
        var switches = 0
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            when (event.eventType) {
                // A resume from a different app closes the open bout at this timestamp, so each
                // bout ends at the next resume even without a pause event; this app and the listed
                // package are skipped entirely.
                UsageEvents.Event.ACTIVITY_RESUMED -> {
                    if (event.packageName != context.packageName && event.packageName != "com.obvovo") {
                        foreground?.let { (pkg, startedAt) ->
                            if (event.timeStamp > startedAt) bouts += Triple(pkg, startedAt, event.timeStamp)
                        }
                        foreground = event.packageName to event.timeStamp
                        switches++
                        openCount[event.packageName] = (openCount[event.packageName] ?: 0) + 1
                    }
                }
                // A pause or stop closes the bout only when it comes from the app currently in the
                // foreground; events from other packages are ignored.
                UsageEvents.Event.ACTIVITY_PAUSED, UsageEvents.Event.ACTIVITY_STOPPED -> {
                    if (foreground?.first == event.packageName) {
                        val (pkg, startedAt) = foreground!!
                        if (event.timeStamp > startedAt) bouts += Triple(pkg, startedAt, event.timeStamp)
                        foreground = null
                    }
                }
            }
        }
        foreground?.let { (pkg, startedAt) -> if (end > startedAt) bouts += Triple(pkg, startedAt, end) }

        // A bout that crosses a day boundary counts its part inside each day.
        fun totalsFor(range: List<Triple<String, Long, Long>>, start: Long, end: Long): Long =
            range.sumOf { (min(it.third, end) - max(it.second, start)).coerceAtLeast(0L) / 1000 }
        fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

        // Groups bouts from the whole seven-day window, so the ranking totals and open counts
        // cover the week, not just today.
        val ranking = bouts.groupBy { it.first }.map { (packageName, items) ->
            AppUsage(packageName, appLabel(packageName), items.sumOf { (it.third - it.second) / 1000 }, items.size)
        }.sortedByDescending { it.foregroundSeconds }
        val hourly = MutableList(24) { 0L }
        // Walks each bout in clock-hour steps; a bout from 09:40 to 10:15 today adds 1200 s to
        // hour 9 and 900 s to hour 10, and slices on earlier days are dropped.
        bouts.forEach { (_, s, e) ->
            var t = s
            while (t < e) {
                val hourStart = Instant.ofEpochMilli(t).atZone(zone).withMinute(0).withSecond(0).withNano(0)
                val next = min(e, hourStart.plusHours(1).toInstant().toEpochMilli())
                val hour = hourStart.hour
                if (dayOf(t) == LocalDate.now(zone)) hourly[hour] += (next - t) / 1000
                t = next
            }
        }
        val sevenDays = (6 downTo 0).map {
            val day = LocalDate.now(zone).minusDays(it.toLong())
            val s = day.atStartOfDay(zone).toInstant().toEpochMilli()
            val e = day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
            DailyUsage(day, totalsFor(bouts, s, e))
        }
        // Tests end minus one millisecond, so a bout ending exactly at midnight is not treated as
        // touching the next day.
        val todayBouts = bouts.filter { dayOf(it.second) == LocalDate.now(zone) || dayOf(it.third - 1) == LocalDate.now(zone) }
        // Only bouts that start today compete for the longest; ties keep the first bout in event
        // order.
        val longest = todayBouts.filter { dayOf(it.second) == LocalDate.now(zone) }.maxByOrNull { it.third - it.second }
            ?.let { LongestBout(it.first, appLabel(it.first), (it.third - it.second) / 1000, it.second, it.third) }
        // Matches the hour 22:00-23:00 for hourBase 22, otherwise the hour 07:00-08:00
        fun inWindow(ms: Long, hourBase: Int) : Boolean {
            val h = Instant.ofEpochMilli(ms).atZone(zone).hour
            return if (hourBase == 22) h == 22 else h == 7
        }
        // A bout is assigned to a window by its start hour alone, and its whole length counts even
        // when it runs past that hour.
        val beforeSleep = todayBouts.filter { inWindow(it.second, 22) }.sumOf { (it.third - it.second) / 1000 }
        val afterWake = todayBouts.filter { inWindow(it.second, 7) }.sumOf { (it.third - it.second) / 1000 }
        val frag = bouts.filter { dayOf(it.second) == LocalDate.now(zone) }.let { fragmentationOf(it) }
        return Snapshot(true, DailyUsage(LocalDate.now(zone), totalsFor(bouts, start, end)), DailyUsage(LocalDate.now(zone).minusDays(1), totalsFor(bouts, yesterdayStart, start)), ranking, sevenDays, hourly, frag, longest, beforeSleep, afterWake)
    }

    private fun fragmentationOf(bouts: List<Triple<String, Long, Long>>): Fragmentation {
        // Integer division floors to whole minutes: 59 s gives 0 (under one minute), 4 min 59 s
        // gives 4 (one to five), and 5 min gives 5 (over five).
        val durations = bouts.map { (it.third - it.second) / 60000 }
        return Fragmentation(bouts.size, durations.count { it < 1 }, durations.count { it in 1..4 }, durations.count { it >= 5 })
    }

    /**
     * Falls back to the raw package name when the package cannot be found.
     */
    fun appLabel(packageName: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
    } catch (e: PackageManager.NameNotFoundException) {
        packageName
    }

    companion object {
        val SLEEP_START: LocalTime = LocalTime.of(23, 0)
        val SLEEP_END: LocalTime = LocalTime.of(7, 0)
        private const val CACHE_TTL_MILLIS = 60_000L
        /**
         * Companion fields are shared by all instances, so every UsageStatsSource reads and
         * replaces the same cached snapshot.
         */
        private val cacheLock = Any()
        private var cachedAtMillis = 0L
        private var cachedSnapshot: Snapshot? = null
    }
}
