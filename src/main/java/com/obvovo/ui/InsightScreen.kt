package com.obvovo.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.analytics.ProtectionCopy
import com.obvovo.analytics.ProtectionSummary
import com.obvovo.insight.UsageStatsSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The 时间洞察 page: today's hours, the 7-day trend, the app ranking and what protection achieved. */
@Composable
fun InsightScreen(onBack: () -> Unit, navigate: (String) -> Unit) {
    val context = LocalContext.current
    val source = remember { UsageStatsSource(context.applicationContext) }
    val loaded = remember { mutableStateOf(false) }
    val snapshot = remember { mutableStateOf(source.cachedSnapshot() ?: emptySnapshot(source)) }
    val protectionSummary = remember { mutableStateOf(ProtectionSummary(0, 0, 0, emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap(), 0, 0)) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadGoldenInsight(source, context.applicationContext, snapshot, protectionSummary) }
        loaded.value = true
    }
    val snap = snapshot.value
    val maxHour = (snap.hourly.maxOrNull() ?: 0L).coerceAtLeast(1L)
    val maxDay = (snap.sevenDays.maxOfOrNull { it.totalSeconds } ?: 0L).coerceAtLeast(1L)
    val weekTotal = snap.sevenDays.sumOf { it.totalSeconds }
    val top = snap.ranking.take(5)
    val maxSeconds = (top.maxOfOrNull { it.foregroundSeconds } ?: 0L).coerceAtLeast(1L)
    MyTimePage(scrollable = false) {
        LazyColumn {
            item {
                GoldenTextAction("‹ 返回", onBack)
                ScreenHeader("时间洞察", "看看今天的时间去了哪里")
                Spacer(Modifier.height(12.dp))
            }
            if (loaded.value && !snap.granted) {
                item {
                    GoldenCard {
                        Text("需要“使用情况访问”权限", style = MyTimeText.cardTitle)
                        Spacer(Modifier.height(6.dp))
                        Text("开启后，这里会显示每个 App 的使用时长和最近 7 天的变化。", style = MyTimeText.caption)
                        Spacer(Modifier.height(12.dp))
                        PrimaryAction("去开启", onClick = {
                            context.startActivity(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        })
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }
            item {
                GoldenCard { InsightBarsContent(snap, maxHour) }
                Spacer(Modifier.height(14.dp))
            }
            item {
                GoldenCard { WeekTrendCardContent(weekTotal, snap, maxDay) }
                Spacer(Modifier.height(14.dp))
            }
            item {
                GoldenCard { with(InsightAppRankingContent(top, maxSeconds)) { Content() } }
                Spacer(Modifier.height(14.dp))
            }
            item {
                with(GoldenInsightItemContent({ navigate("wallet") }, protectionSummary)) { Content() }
                Spacer(Modifier.height(80.dp))
            }
        }
    }
}

private fun emptySnapshot(source: UsageStatsSource): UsageStatsSource.Snapshot =
    UsageStatsSource.Snapshot(
        source.hasUsageAccess(), UsageStatsSource.DailyUsage(java.time.LocalDate.now(), 0), UsageStatsSource.DailyUsage(java.time.LocalDate.now().minusDays(1), 0),
        emptyList(), emptyList(), List(24) { 0L }, UsageStatsSource.Fragmentation(0, 0, 0, 0), null, 0, 0,
    )

/** How often protection held today and this week, and the streak message. */
@Composable
internal fun LazyItemScope.ProtectionOutcomeCard(summary: ProtectionSummary) {
    GoldenCard {
        Text("保护成果", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(6.dp))
        Text("今天守住 ${summary.today} 次 · 最近 7 天 ${summary.last7Days.values.sum()} 次", style = MyTimeText.cardBody)
        Spacer(Modifier.height(4.dp))
        Text(ProtectionCopy.progress(summary.streakDays, summary.protectedDays), style = MyTimeText.caption)
    }
    Spacer(Modifier.height(8.dp))
}
