/*
 * Builds the Today screen state. It combines the day's growth metrics, voluntary stops counted for
 * the current day, the observed spend baseline and the effective and suspended protected package
 * counts into one TodayUiState.
 */
package com.obvovo.product

import android.content.Context
import com.obvovo.analytics.ExperienceAnalytics
import com.obvovo.data.ProductionWalletStore
import com.obvovo.membership.EffectiveProtectedPackages
import java.time.Instant

class TodayRepository(private val store: ProductionWalletStore, private val context: Context) {
    /**
     * baselineValidDays is the eligible count while Building and 7 once Ready.
     * protectionPreviouslyConfigured is true if any package is effective now or the stored flag
     * was ever set.
     */
    fun read(effective: EffectiveProtectedPackages): TodayUiState {
        val facts = GrowthMetricsRepository(store).read()
        // Stops are counted when their epoch-millisecond timestamp falls on the current date in
        // the system-default zone.
        val stops = ExperienceAnalytics.voluntaryStops(context).count { it.timestamp.isToday() }
        // A fresh baseline repository is built on every call, so the baseline is recomputed from
        // the whole ledger each read.
        val baseline = ObservedSpendBaselineRepository.from(context, store).read()
        // The balance falls back to 0 when no wallet is stored, and only the first three top apps
        // are kept.
        return TodayUiState(
            walletBalanceSeconds = store.loadWallet()?.availableSeconds ?: 0L,
            earnedSeconds = facts.todayEarnSeconds,
            spentSeconds = facts.todaySpendSeconds,
            topSpendApps = facts.todayTopApps.take(3).map { it.packageName to it.spendSeconds },
            effectiveProtectedCount = effective.effective.size,
            suspendedProtectedCount = effective.suspended.size,
            voluntaryStopsToday = stops,
            baselineValidDays = when (baseline) {
                is ObservedSpendBaseline.Building -> baseline.eligibleDays
                is ObservedSpendBaseline.Ready -> ObservedSpendBaselineRepository.REQUIRED_DAYS
            },
            baseline = baseline,
            protectionPreviouslyConfigured = effective.effective.isNotEmpty() || ProtectionConfiguredMemory.wasConfigured(context),
        )
    }
    private fun Long.isToday(): Boolean = Instant.ofEpochMilli(this).atZone(java.time.ZoneId.systemDefault()).toLocalDate() == java.time.LocalDate.now()
}
