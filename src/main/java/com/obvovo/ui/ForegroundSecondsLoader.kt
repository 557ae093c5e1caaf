/*
 * Sums each package's foreground seconds from daily usage stats for the past seven days. A missing
 * usage stats service or a null query result yields an empty map.
 */
package com.obvovo.ui

import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context

internal fun loadForegroundSeconds(context: Context): Map<String, Long> {
    val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager
        ?: return emptyMap()
    val end = System.currentTimeMillis()
    val start = end - 7L * 24L * 60L * 60L * 1000L
    return usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end)
        ?.filter { it.totalTimeInForeground > 0L }
        ?.groupBy { it.packageName }
        ?.mapValues { (_, stats) -> stats.sumOf { it.totalTimeInForeground / 1000L } }
        .orEmpty()
}
