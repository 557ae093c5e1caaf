/*
 * Fills the growth hub's observable states in one pass from an already loaded GrowthScreenSource.
 * It reads the spend baseline and growth facts from the source's wallet store and builds a
 * real-world summary from its seven-day totals. It then sets recent medals and the top three
 * spending apps. The states are written one after another, so observers may see earlier ones
 * change before later ones.
 */
package com.obvovo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvovo.activity.ActivityProjectionScope
import com.obvovo.medal.MedalCatalog
import com.obvovo.medal.MedalEvaluation
import com.obvovo.medal.MedalEvaluator
import com.obvovo.medal.MedalRepository
import com.obvovo.product.GrowthFactMetrics
import com.obvovo.product.GrowthMetricsRepository
import com.obvovo.product.ObservedSpendBaseline
import com.obvovo.product.ObservedSpendBaselineRepository
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.WalletEntryType

import java.time.LocalDate
import java.time.ZoneId

internal suspend fun loadGrowthHub(
    context: Context,
    source: GrowthScreenSource,
    scope: ActivityProjectionScope,
    baseline: MutableState<ObservedSpendBaseline>,
    growthFacts: MutableState<GrowthFactMetrics>,
    realWorld: MutableState<RealWorldGrowthSummary>,
    recentMedals: MutableState<List<MedalEvaluation>>,
    spendTopApps: MutableState<List<Pair<String, Long>>>
) {
    baseline.value = ObservedSpendBaselineRepository.from(context, source.walletStore).read()
    growthFacts.value = GrowthMetricsRepository(source.walletStore).read()
    realWorld.value = RealWorldGrowthSummary(source.sevenDaySeconds, source.byType)

    // Only the Adult scope evaluates medals; every other scope clears the list. Of the unlocked
    // medals, the three with the latest unlockedAt are kept.
    val medals = if (scope is ActivityProjectionScope.Adult) {
        val facts = MedalEvaluator.factsFrom(source.sessions)
        val stored = MedalRepository.load(context)
        MedalEvaluator.evaluate(
            MedalCatalog.definitions,
            facts,
            stored
        ).filter { it.unlocked }.sortedByDescending { it.unlockedAt }.take(3)
    } else {
        emptyList()
    }
    recentMedals.value = medals
    // The window is today plus the six days before it, counted from local midnight. If today is
    // the 10th, it starts at 00:00 on the 4th.
    val sevenDayStart = LocalDate.now(ZoneId.systemDefault())
        .minusDays(6)
        .atStartOfDay(ZoneId.systemDefault())
        .toInstant()
        .toEpochMilli()
    spendTopApps.value = TimeEconomyManager(store = source.walletStore)
        .ledgerEntries()
        .filter { it.type == WalletEntryType.SPEND && it.timestamp >= sevenDayStart }
        .groupingBy { entry ->
            // Group spending by the app's display label, falling back to the package name.
            val packageName = entry.metadata?.packageName.orEmpty()
            // An unresolvable package name falls back to the raw name, so entries without metadata
            // share an empty key. Negative amounts add nothing to an app's total.
            runCatching {
                context.packageManager.getApplicationLabel(
                    context.packageManager.getApplicationInfo(packageName, 0)
                ).toString()
            }.getOrDefault(packageName)
        }
        .fold(0L) { total, entry -> total + entry.amountSeconds.coerceAtLeast(0L) }
        .entries
        .sortedByDescending { it.value }
        .take(3)
        .map { it.key to it.value }
}
