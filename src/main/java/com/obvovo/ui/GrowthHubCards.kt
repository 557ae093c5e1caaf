/*
 * Builds the 成长 growth hub page and the card bodies it is made of. GrowthHubScreen keeps one
 * remembered state per data source, runs the loaders off the main thread whenever the scope
 * changes, and then sets a loaded flag. GrowthHubScreenContent receives those states along with
 * navigation callbacks. Each content factory returns a column lambda that reads its states' values
 * only when drawn, so a card redraws when those values change. The daily growth composables at the
 * end lay out a DailyGrowthEntry's fields as stacked text.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.activity.ActivityProjectionScope
import com.obvovo.activity.ActivityType
import com.obvovo.growth.DailyGrowthEntry
import com.obvovo.medal.MedalEvaluation
import com.obvovo.product.GrowthFactMetrics
import com.obvovo.product.ObservedSpendBaseline
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The 成长 page: loads the growth sources for the scope, then shows GrowthHubScreenContent. */
@Composable
fun GrowthHubScreen(
    onBack: () -> Unit,
    navigate: (String) -> Unit,
    scope: ActivityProjectionScope,
) {
    val context = LocalContext.current
    // Stays false until the IO block below returns, and reaches GrowthHubScreenContent as
    // loadedState.
    val loaded = remember { mutableStateOf(false) }
    val realWorld = remember { mutableStateOf(RealWorldGrowthSummary()) }
    // All-zero, empty placeholder metrics, so the cards can draw before any loading finishes.
    val growthFacts = remember { mutableStateOf(GrowthFactMetrics(0L, 0L, 0L, 0L, emptyList(), emptyList(), emptyList(), 0L)) }
    val spendTopApps = remember { mutableStateOf(emptyList<Pair<String, Long>>()) }
    val recentMedals = remember { mutableStateOf(emptyList<MedalEvaluation>()) }
    val baseline = remember { mutableStateOf<ObservedSpendBaseline>(ObservedSpendBaseline.Building(0)) }
    // Keyed on scope: a new scope cancels the running load and starts another, while
    // recompositions with the same scope do not relaunch it.
    LaunchedEffect(scope) {
        // Both loading steps run on the IO dispatcher, and loadGrowthHub is handed the state
        // holders themselves, not their current values.
        withContext(Dispatchers.IO) {
            val source = loadGrowthSource(GrowthSourceLoader(context, scope))
            loadGrowthHub(context, source, scope, baseline, growthFacts, realWorld, recentMedals, spendTopApps)
        }
        // Runs on the effect's own context and only after withContext returns, so loaded cannot
        // become true while loading is still in progress.
        loaded.value = true
    }
    // Rebuilt on every recomposition. Routes are plain strings, and a medal opens as "medal:"
    // followed by whatever string openMedal receives.
    val content = GrowthHubScreenContent(
        openDailyGrowth = { navigate("daily_growth") },
        loadedState = loaded,
        realWorldState = realWorld,
        growthFactsState = growthFacts,
        openActivityHistory = { navigate("history") },
        spendTopAppsState = spendTopApps,
        openMedalWall = { navigate("medals") },
        recentMedalsState = recentMedals,
        openMedal = { navigate("medal:$it") },
        context = context,
        baselineState = baseline,
    )
    MyTimePage(background = MyTimeColors.pageBackgroundPlain) {
        GoldenTextAction("‹ 返回", onBack)
        // Content is called with content as its receiver, inside MyTimePage's lambda and after the
        // back action.
        with(content) { Content() }
    }
}

/** Card bodies without a name of their own. */
object GrowthHubCardBodies {
    // The growth hub's card while its data loads.
    internal val loadingBody: @Composable ColumnScope.() -> Unit = {
        Text("正在整理你的成长记录…", style = MyTimeText.caption)
    }
}

/**
 * Any type missing from this map is shown by its enum constant name in realWorldContent.
 */
private val typeLabels = mapOf(
    ActivityType.FOCUS to "专注",
    ActivityType.READING to "阅读",
    ActivityType.LISTENING to "听力",
    ActivityType.STUDY to "学习",
    ActivityType.EXERCISE to "运动",
)

@Composable
private fun LabelRow(label: String, value: String) {
    // SpaceBetween pins the label to the left edge and the value to the right.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MyTimeText.cardBody)
        Text(value, style = MyTimeText.caption)
    }
}

/**
 * The headline is the seven-day real-world total, and the caption is the seven-day earned time.
 * Type rows sort by seconds, largest first: READING 3600 and FOCUS 1800 list 阅读 above 专注.
 */
internal fun realWorldContent(
    realWorldState: MutableState<RealWorldGrowthSummary>,
    growthFactsState: MutableState<GrowthFactMetrics>,
): @Composable ColumnScope.() -> Unit = {
    Text("现实里的 7 天", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    Text(formatDuration(realWorldState.value.sevenDaySeconds), style = MyTimeText.cardValue)
    Text("7 天换得 ${formatDuration(growthFactsState.value.sevenDayEarnSeconds)}", style = MyTimeText.caption)
    Spacer(Modifier.height(8.dp))
    realWorldState.value.byType.entries.sortedByDescending { it.value }.forEach { (type, seconds) ->
        LabelRow(typeLabels[type] ?: type.name, formatDuration(seconds))
    }
}

/**
 * The count is byType.size, the number of distinct activity types present, not a sum of seconds.
 * The whole header row opens the history.
 */
internal fun activityHistoryContent(
    openActivityHistory: () -> Unit,
    realWorldState: MutableState<RealWorldGrowthSummary>,
): @Composable ColumnScope.() -> Unit = {
    Row(Modifier.fillMaxWidth().clickable(onClick = openActivityHistory), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("活动记录", style = MyTimeText.cardTitle)
        Text("查看 ›", style = MyTimeText.caption, color = MyTimeColors.primary)
    }
    Spacer(Modifier.height(4.dp))
    Text("最近 7 天完成了 ${realWorldState.value.byType.size} 类活动", style = MyTimeText.caption)
}

internal fun topAppsContent(
    spendTopAppsState: MutableState<List<Pair<String, Long>>>,
): @Composable ColumnScope.() -> Unit = {
    Text("可用时间花在了哪里", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(8.dp))
    if (spendTopAppsState.value.isEmpty()) {
        // For an empty list, only this caption shows, because the loop below adds no rows.
        Text("最近 7 天还没有消耗可用时间", style = MyTimeText.caption)
    }
    spendTopAppsState.value.forEach { (label, seconds) -> LabelRow(label, formatDuration(seconds)) }
}

/**
 * A new RecentMedalsCardContent is built each time the lambda runs, and its Content is called with
 * the column as receiver.
 */
internal fun medalWallContent(
    openMedalWall: () -> Unit,
    recentMedalsState: MutableState<List<MedalEvaluation>>,
    openMedal: (String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    with(RecentMedalsCardContent(openMedalWall, recentMedalsState, openMedal)) { Content() }
}

internal fun factsContent(
    growthFactsState: MutableState<GrowthFactMetrics>,
    context: Context,
): @Composable ColumnScope.() -> Unit = {
    with(GrowthHubTopAppsCard(growthFactsState, context)) { Content() }
}

internal fun baselineContent(
    baselineState: MutableState<ObservedSpendBaseline>,
    growthFactsState: MutableState<GrowthFactMetrics>,
): @Composable ColumnScope.() -> Unit = {
    with(GrowthHubBaselineCard(baselineState, growthFactsState)) { Content() }
}

@Composable
internal fun DailyGrowthEntryContent(entry: DailyGrowthEntry) {
    // Topic, title and body stack in that order, with 6 dp and 8 dp gaps between them.
    Text(entry.topic, style = MyTimeText.caption, color = MyTimeColors.primary)
    Spacer(Modifier.height(6.dp))
    Text(entry.title, style = MyTimeText.cardTitle)
    Spacer(Modifier.height(8.dp))
    Text(entry.body, style = MyTimeText.cardBody)
}

@Composable
internal fun GrowthActionContent(entry: DailyGrowthEntry) {
    Text("今天做一件小事", style = MyTimeText.caption)
    Spacer(Modifier.height(6.dp))
    Text(entry.action, style = MyTimeText.cardBody)
}

@Composable
internal fun GrowthHistoryContent(entries: List<Pair<LocalDate, DailyGrowthEntry>>) {
    // Each caption gives the month and day with no year, so a date in month 3, day 5 reads 3月5日
    // followed by the topic, with the title below it.
    entries.forEach { (date, entry) ->
        Text("${date.monthValue}月${date.dayOfMonth}日 · ${entry.topic}", style = MyTimeText.caption)
        Text(entry.title, style = MyTimeText.cardBody)
        Spacer(Modifier.height(8.dp))
    }
}
