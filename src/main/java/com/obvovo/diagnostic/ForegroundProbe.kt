package com.obvovo.diagnostic

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context

/**
 * Determines the current foreground package using UsageStatsManager.
 * Only queries a short 8s window so stale events from before the session don't carry forward.
 * Returns null when screen is off, the service is unavailable, or on failure.
 */
object ForegroundProbe {

    private const val WINDOW_MS = 8_000L

    @Suppress("DEPRECATION")
    fun currentForeground(context: Context, screenInteractive: Boolean): String? {
        // Screen off returns null without querying usage stats.
        if (!screenInteractive) return null
        val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
            ?: return null
        val now = System.currentTimeMillis()
        // Any exception from the query becomes null rather than propagating.
        val events = runCatching {
            usm.queryEvents(now - WINDOW_MS, now)
        }.getOrNull() ?: return null
        // One Event object is reused; getNextEvent overwrites it on each pass.
        val event = UsageEvents.Event()
        var lastPackage: String? = null
        var lastTimestamp = 0L
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            val isFg = event.eventType == UsageEvents.Event.MOVE_TO_FOREGROUND ||
                event.eventType == UsageEvents.Event.ACTIVITY_RESUMED
            // Own package is skipped so this app's UI never hides the app beneath it. The strict
            // comparison keeps the first of events with equal timestamps.
            if (isFg &&
                event.packageName != "com.obvovo.next" &&
                event.timeStamp > lastTimestamp
            ) {
                lastTimestamp = event.timeStamp
                lastPackage = event.packageName
            }
        }
        // Only trust events within the window; if most recent event is older than WINDOW_MS, return null
        return if (lastPackage != null && (now - lastTimestamp) <= WINDOW_MS) lastPackage else null
    }
}
