/*
 * Gathers the growth screen's data in one synchronous pass. It projects sessions for the scope,
 * narrows them to the last seven days through ActivityHistoryRepository, and totals the active
 * time overall and per type. The full session list, not the weekly one, goes into
 * GrowthScreenSource.
 */
package com.obvovo.ui

import android.content.Context
import com.obvovo.activity.ActivityHistoryRepository
import com.obvovo.activity.ActivityProjection
import com.obvovo.activity.ActivityProjectionScope
import com.obvovo.data.ProductionWalletStoreProvider

internal class GrowthSourceLoader(
    private val context: Context,
    private val scope: ActivityProjectionScope,
) {
    fun load(): GrowthScreenSource {
        val sessions = ActivityProjection.sessionsFor(context, scope)
        val activityHistory = ActivityHistoryRepository({ sessions })
        val weeklySessions = activityHistory.lastSevenDays()
        val appContext = context.applicationContext
        val walletStore = ProductionWalletStoreProvider.get(appContext)
        // A negative elapsed value counts as zero, so a session at -30 s adds nothing instead of
        // lowering the total.
        val spendActiveSeconds = weeklySessions.sumOf { it.activeElapsedSeconds.coerceAtLeast(0L) }
        // Active seconds of the last seven days per activity type, keeping only types with time spent.
        val summarySeconds = weeklySessions
            .groupingBy { it.type }
            .fold(0L) { acc, session -> acc + session.activeElapsedSeconds.coerceAtLeast(0L) }
            .filterValues { it > 0L }
        return GrowthScreenSource(
            walletStore,
            sessions,
            spendActiveSeconds,
            summarySeconds,
        )
    }
}
