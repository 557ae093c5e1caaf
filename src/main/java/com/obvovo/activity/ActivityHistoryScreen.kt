/*
 * Shows an activity history page built from a one-time snapshot of completed sessions and, for the
 * adult scope only, EARN entries from the wallet ledger. The snapshot is a HistoryData holding
 * active and earned totals for today and the last seven days, per-type totals and two session
 * lists. The page renders it as a summary card plus three sections, each falling back to EmptyHint
 * when its list or map is empty. TypeTotals and SessionList share the TYPE_LABEL and TYPE_VISUAL
 * maps, and SessionList uses formatDate for local-zone completion times.
 */
package com.obvovo.activity

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.medal.MedalArtwork
import com.obvovo.medal.MedalTier
import com.obvovo.medal.MedalVisualKey
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.WalletEntryType
import com.obvovo.ui.GoldenCard
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimePage
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.ScreenHeader
import com.obvovo.ui.SectionTitle
import com.obvovo.ui.formatDuration

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun ActivityHistoryScreen(
    onBack: () -> Unit,
    scope: ActivityProjectionScope = ActivityProjectionScope.Adult,
) {
    val context = LocalContext.current
    // The snapshot is kept by remember keyed on scope, so it is rebuilt only when scope changes or
    // the screen re-enters composition; sessions finished or ledger entries added while it stays
    // on screen are not shown until then.
    val data = remember(scope) {
        val isAdult = scope is ActivityProjectionScope.Adult
        // The repository reads sessions through a lambda over ActivityProjection for this scope,
        // so todaySessions, lastSevenDays and secondsByType all draw on the same scope.
        val repo = ActivityHistoryRepository(sessions = { ActivityProjection.sessionsFor(context, scope) })
        val today = repo.todaySessions()
        val recent = repo.lastSevenDays()
        // Only adults have a wallet ledger; earned time is read from EARN entries.
        val ledger = if (isAdult) {
            TimeEconomyManager(store = ProductionWalletStoreProvider.get(context.applicationContext))
                .ledgerEntries().filter { it.type == WalletEntryType.EARN }
        } else {
            emptyList()
        }
        val zone = ZoneId.systemDefault()
        // Both cut-offs are local midnight in the device's default zone.
        val startToday = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        // minusDays(6) makes the window today plus the six previous days; on a Wednesday it starts
        // at 00:00 on the Thursday before, seven calendar days in all.
        val startSevenDays = LocalDate.now(zone).minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli()

        // Negative elapsed values are clamped to zero so a bad session cannot lower a total;
        // sessions of 600, -30 and 300 seconds sum to 900.
        val todayActiveSecs = today.sumOf { it.activeElapsedSeconds.coerceAtLeast(0L) }
        val sevenDayActiveSecs = recent.sumOf { it.activeElapsedSeconds.coerceAtLeast(0L) }

        // Earned totals come from ledger timestamps against the same cut-offs, independent of the
        // session lists, so active and earned figures can differ; for a non-adult scope the ledger
        // is empty and both earned totals are 0.
        val todayEarnedSecs = ledger.filter { it.timestamp >= startToday }
            .sumOf { it.amountSeconds.coerceAtLeast(0L) }
        val sevenDayEarnedSecs = ledger.filter { it.timestamp >= startSevenDays }
            .sumOf { it.amountSeconds.coerceAtLeast(0L) }

        HistoryData(
            todaySeconds = todayActiveSecs,
            sevenSeconds = sevenDayActiveSecs,
            todayEarnedSeconds = todayEarnedSecs,
            sevenEarnedSeconds = sevenDayEarnedSecs,
            byType = repo.secondsByType(),
            today = today.sortedByDescending { it.completedAt },
            recent = recent.sortedByDescending { it.completedAt }.take(12),
        )
    }

    MyTimePage {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "‹ 返回",
                modifier = Modifier.clickable(onClick = onBack),
                color = MyTimeColors.primary,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        ScreenHeader("活动记录", "这些时间都来自你真实完成的活动。")

        Spacer(Modifier.height(12.dp))
        GoldenCard {
            Row(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(formatDuration(data.todaySeconds), color = MyTimeColors.primary, style = MyTimeText.body)
                    Text(
                        "今天投入 · 累计 ${formatDuration(data.todayEarnedSeconds)}",
                        color = MyTimeColors.textSecondary,
                        style = MyTimeText.caption,
                    )
                }
                // Inside a Row this Spacer takes 16.dp of width, 8.dp of padding on each side,
                // between the two columns that split the remaining width equally by weight.
                Spacer(Modifier.padding(horizontal = 8.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.End,
                ) {
                    Text(
                        formatDuration(data.sevenSeconds),
                        color = MyTimeColors.primary,
                        style = MyTimeText.body,
                        textAlign = TextAlign.End,
                    )
                    Text(
                        "七天投入 · 累计 ${formatDuration(data.sevenEarnedSeconds)}",
                        color = MyTimeColors.textSecondary,
                        style = MyTimeText.caption,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "投入与换得分开记录：左边按真实完成时长，右边按入账规则（如听力每满 2 分钟结算一半）。两者不需要相等。",
            modifier = Modifier.padding(horizontal = 4.dp),
            color = MyTimeColors.textSecondary,
            style = MyTimeText.caption.copy(fontSize = 11.sp),
        )

        Spacer(Modifier.height(16.dp))
        SectionTitle("分类投入（最近 7 天）")
        Spacer(Modifier.height(8.dp))
        // Each section chooses between an EmptyHint and a card, so an empty map or list shows a
        // line of text instead of an empty card.
        if (data.byType.isEmpty()) {
            EmptyHint("最近还没有活动记录")
        } else {
            GoldenCard(color = MyTimeColors.cardOnPlain) {
                TypeTotals(totals = data.byType)
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle("今天")
        Spacer(Modifier.height(8.dp))
        if (data.today.isEmpty()) {
            EmptyHint("今天还没有完成的活动")
        } else {
            GoldenCard(color = MyTimeColors.cardOnPlain) {
                SessionList(sessions = data.today)
            }
        }

        Spacer(Modifier.height(16.dp))
        SectionTitle("最近完成")
        Spacer(Modifier.height(8.dp))
        if (data.recent.isEmpty()) {
            EmptyHint("最近还没有完成的活动")
        } else {
            GoldenCard(color = MyTimeColors.cardOnPlain) {
                SessionList(sessions = data.recent)
            }
        }

        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun EmptyHint(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = MyTimeColors.textSecondary,
        style = MyTimeText.caption,
    )
}

/**
 * Types missing from this map fall back to ActivityType.name in both TypeTotals and SessionList.
 */
private val TYPE_LABEL = mapOf(
    ActivityType.FOCUS to "专注",
    ActivityType.READING to "阅读",
    ActivityType.LISTENING to "听力",
    ActivityType.STUDY to "学习",
    ActivityType.EXERCISE to "运动",
)

private val TYPE_VISUAL = mapOf(
    ActivityType.FOCUS to MedalVisualKey.FOCUSRING,
    ActivityType.READING to MedalVisualKey.BOOK,
    ActivityType.LISTENING to MedalVisualKey.SOUNDWAVE,
    ActivityType.STUDY to MedalVisualKey.PAGEMARK,
    ActivityType.EXERCISE to MedalVisualKey.PULSE,
)

private fun formatDate(millis: Long): String {
    // Non-positive millis give an empty string instead of a 1970 date; SessionList passes 0 for a
    // missing completedAt to reach this case.
    if (millis <= 0) return ""
    return Instant.ofEpochMilli(millis)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
}

/** Seconds per type, largest first, each with the type's medal glyph. */
@Composable
private fun TypeTotals(totals: Map<ActivityType, Long>) {
    totals.entries.sortedWith(DescendingByValueComparator()).forEach { (type, seconds) ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // A type with no entry in TYPE_VISUAL gets no glyph but still shows its row with label
            // and duration.
            TYPE_VISUAL[type]?.let { MedalArtwork(it, true, MedalTier.IRON, size = 28.dp) }
            Spacer(Modifier.padding(horizontal = 5.dp))
            Text(TYPE_LABEL[type] ?: type.name, style = MyTimeText.cardBody, modifier = Modifier.weight(1f))
            Text(formatDuration(seconds), style = MyTimeText.cardBody)
        }
    }
}

@Composable
private fun SessionList(sessions: List<ActivitySession>) {
    sessions.forEach { session ->
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank or whitespace-only title falls back to the type label, then to the enum
                // name.
                Text(session.title.ifBlank { TYPE_LABEL[session.type] ?: session.type.name }, style = MyTimeText.cardBody)
                Text(
                    listOfNotNull(TYPE_LABEL[session.type], formatDate(session.completedAt ?: 0L).ifEmpty { null }).joinToString(" · "),
                    style = MyTimeText.caption,
                )
            }
            // Clamped like the totals above, so a negative elapsed value shows as zero rather than
            // a negative duration.
            Text(formatDuration(session.activeElapsedSeconds.coerceAtLeast(0L)), style = MyTimeText.cardBody)
        }
    }
}
