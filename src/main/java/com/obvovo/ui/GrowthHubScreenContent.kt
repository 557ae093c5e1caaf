/*
 * Builds the growth hub screen as a fixed column of cards inside a ColumnScope. Each card reads
 * one of the MutableState holders passed to the constructor, so the screen follows changes to
 * those values. The navigation lambdas are forwarded only to the cards that open other screens.
 * The real-world summary and growth facts states each feed more than one card, so changing either
 * one affects several cards at once.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.medal.MedalEvaluation
import com.obvovo.product.GrowthFactMetrics
import com.obvovo.product.ObservedSpendBaseline

/**
 * Holds only references to the state holders and callbacks that Content passes on to the card
 * builders.
 */
internal class GrowthHubScreenContent(
    private val openDailyGrowth: () -> Unit,
    private val loadedState: MutableState<Boolean>,
    private val realWorldState: MutableState<RealWorldGrowthSummary>,
    private val growthFactsState: MutableState<GrowthFactMetrics>,
    private val openActivityHistory: () -> Unit,
    private val spendTopAppsState: MutableState<List<Pair<String, Long>>>,
    private val openMedalWall: () -> Unit,
    private val recentMedalsState: MutableState<List<MedalEvaluation>>,
    private val openMedal: (String) -> Unit,
    private val context: Context,
    private val baselineState: MutableState<ObservedSpendBaseline>,
) {
    /**
     * Reading loadedState.value here makes the column recompose when loading finishes, which swaps
     * the placeholder for the full list of cards.
     */
    @Composable
    fun ColumnScope.Content() {
        ScreenHeader("成长", "这些天，你把时间花在了哪里")
        Spacer(Modifier.height(16.dp))
        // Until the growth data has loaded, only a placeholder card is shown.
        if (!loadedState.value) {
            GoldenCard(color = MyTimeColors.cardOnPlain, content = GrowthHubCardBodies.loadingBody)
            Spacer(Modifier.height(92.dp))
            // Returning early skips every data card, so this function reads none of their states
            // before loading completes.
            return
        }
        GoldenCard(color = MyTimeColors.cardOnPlain, content = realWorldContent(realWorldState, growthFactsState))
        Spacer(Modifier.height(14.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = activityHistoryContent(openActivityHistory, realWorldState))
        Spacer(Modifier.height(14.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = topAppsContent(spendTopAppsState))
        Spacer(Modifier.height(14.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = medalWallContent(openMedalWall, recentMedalsState, openMedal))
        Spacer(Modifier.height(14.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = factsContent(growthFactsState, context))
        Spacer(Modifier.height(14.dp))
        // The daily growth entry uses its own card composable instead of GoldenCard and needs only
        // its navigation callback.
        DailyGrowthCard(openDailyGrowth)
        Spacer(Modifier.height(14.dp))
        // growthFactsState is read by three cards: this one, the facts card and the real-world
        // card.
        GoldenCard(color = MyTimeColors.cardOnPlain, content = baselineContent(baselineState, growthFactsState))
        // This is the same 92 dp of bottom space as in the loading branch, so both layouts leave
        // equal room at the end.
        Spacer(Modifier.height(92.dp))
    }
}
