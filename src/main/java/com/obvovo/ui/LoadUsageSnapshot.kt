package com.obvovo.ui

import android.content.Context

import com.obvovo.insight.UsageStatsSource

// Warms the usage stats cache; the snapshot itself is not needed here.
internal suspend fun loadUsageSnapshot(context: Context) {
    // Uses the application context rather than the caller's, so the source is not tied to an
    // Activity.
    UsageStatsSource(context.applicationContext).loadSnapshotCached()
}
