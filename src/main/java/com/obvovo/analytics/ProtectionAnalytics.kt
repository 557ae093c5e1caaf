/*
 * Records each executed block as a line in shared preferences and turns the stored lines into
 * daily, weekly, monthly and per-app counts plus a streak. recordBlockExecuted captures the time
 * on the caller's thread, then runs the read, prune, append and write steps on one background
 * thread, so reports are applied one at a time in the order they were submitted; it also forwards
 * each recorded block to MyTimeHistoryRepository. read decodes the same stored string and hands it
 * to summarize, which drops duplicate events before counting.
 */
package com.obvovo.analytics

import android.content.Context
import com.obvovo.data.MyTimeHistoryRepository
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.Executors

internal object ProtectionAnalytics {
    private const val PREFS = "protection_analytics"
    private const val EVENTS = "block_executed_v1"
    private const val LAST_EXECUTION_KEY = "last_execution_key"
    private const val MAX_AGE_DAYS = 90L
    /**
     * The single worker serializes writes, so two reports cannot both read the same old list and
     * overwrite each other's event.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mytime-analytics-io")
    }

    fun recordBlockExecuted(context: Context, packageName: String?, triggeredAtElapsed: Long) {
        val pkg = packageName ?: return
        if (pkg.isBlank()) return
        // Only the last key is kept, so only back-to-back repeats of the same trigger are skipped.
        // Without a trigger time there is no key, so such blocks are each counted.
        val executionKey = "$pkg|$triggeredAtElapsed".takeIf { triggeredAtElapsed > 0 }
        // The time is taken before queuing, so the event keeps the moment of the call rather than
        // the moment the worker runs.
        val now = System.currentTimeMillis()
        writer.execute {
            runCatching {
                val preferences = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val lastKey = preferences.getString(LAST_EXECUTION_KEY, null)
                // Skip a repeated report of the same trigger
                if (triggeredAtElapsed > 0 && lastKey == executionKey) return@runCatching
                val date = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
                // With MAX_AGE_DAYS at 90, events dated today minus 89 or later survive and older
                // lines are pruned on every write.
                val events = decode(preferences.getString(EVENTS, ""))
                    .filter { !it.localDate.isBefore(date.minusDays(MAX_AGE_DAYS - 1)) }
                // Both values go in one edit; a null key removes the stored last key, so a keyless
                // block clears the repeat guard.
                preferences.edit()
                    .putString(EVENTS, encode(events + ProtectionEvent(now, date, pkg, executionKey)))
                    .putString(LAST_EXECUTION_KEY, executionKey)
                    .apply()
                MyTimeHistoryRepository.recordProtection(context, pkg, executionKey, now)
            }
        }
    }

    fun read(context: Context, today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault()): ProtectionSummary {
        val events = decode(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(EVENTS, ""))
        return summarize(events, today)
    }

    internal fun summarize(events: List<ProtectionEvent>, today: LocalDate): ProtectionSummary {
        // Repeats collapse by execution key; keyless events fall back to time, date and package,
        // so two identical keyless lines count once.
        val uniqueEvents = events.distinctBy { it.executionKey ?: "${it.timestamp}|${it.localDate}|${it.packageName}" }
        // The window runs from today minus 29 through today; future-dated events are left out here
        // but still count in total.
        val recent = uniqueEvents.filter { !it.localDate.isBefore(today.minusDays(29)) && !it.localDate.isAfter(today) }
        val week = recent.filter { !it.localDate.isBefore(today.minusDays(6)) }
        val days = uniqueEvents.map { it.localDate }.toSet()
        var streak = 0
        var cursor = today
        // The streak counts consecutive dates ending today, so events today, yesterday and two
        // days ago but not three days ago give 3, and no event today gives 0.
        while (cursor in days) {
            streak++
            cursor = cursor.minusDays(1)
        }
        return ProtectionSummary(
            total = uniqueEvents.size,
            today = uniqueEvents.count { it.localDate == today },
            yesterday = uniqueEvents.count { it.localDate == today.minusDays(1) },
            last7Days = week.groupingBy { it.localDate }.eachCount(),
            last30Days = recent.groupingBy { it.localDate }.eachCount(),
            appToday = uniqueEvents.filter { it.localDate == today }.groupingBy { it.packageName }.eachCount(),
            appLast7Days = week.groupingBy { it.packageName }.eachCount(),
            appLast30Days = recent.groupingBy { it.packageName }.eachCount(),
            protectedDays = days.count { !it.isAfter(today) && !it.isBefore(today.minusDays(MAX_AGE_DAYS - 1)) },
            streakDays = streak
        )
    }

    // One event per line: timestamp|date|package[|executionKey]; malformed lines are dropped
    internal fun decode(raw: String?): List<ProtectionEvent> = raw.orEmpty().lineSequence().mapNotNull { line ->
        val fields = line.split('|')
        // A line with three fields has no key, while encode always writes four; a failed number or
        // date parse drops only that line.
        if (fields.size !in 3..4) return@mapNotNull null
        runCatching {
            ProtectionEvent(
                timestamp = fields[0].toLong(),
                localDate = LocalDate.parse(fields[1]),
                packageName = fields[2],
                executionKey = fields.getOrNull(3)?.takeIf { it.isNotBlank() }
            )
        }.getOrNull()
    }.toList()

    private fun encode(events: List<ProtectionEvent>): String = events.joinToString("\n") {
        val pkg = it.packageName.replace('|', '_')
        // Pipes are replaced so a package or key cannot add fields, which would push the line past
        // four fields and make decode drop it.
        val key = (it.executionKey ?: "").replace('|', '_')
        "${it.timestamp}|${it.localDate}|$pkg|$key"
    }
}
