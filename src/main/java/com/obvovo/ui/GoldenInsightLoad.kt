/*
 * Refreshes two Compose states, setting the usage snapshot first and then the protection summary.
 */
package com.obvovo.ui

import android.content.Context
import com.obvovo.analytics.ProtectionAnalytics
import com.obvovo.insight.UsageStatsSource

internal fun loadGoldenInsight(
    source: UsageStatsSource,
    context: Context,
    snapshot: androidx.compose.runtime.MutableState<UsageStatsSource.Snapshot>,
    protectionSummary:
        androidx.compose.runtime.MutableState<com.obvovo.analytics.ProtectionSummary>,
) {
  // Assigning to these states recomposes every reader of them.
  snapshot.value = source.loadSnapshotCached()
  protectionSummary.value = ProtectionAnalytics.read(context)
}
