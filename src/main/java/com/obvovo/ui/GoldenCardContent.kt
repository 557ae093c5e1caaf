package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.insight.UsageStatsSource
import com.obvovo.medal.MedalArtwork
import com.obvovo.medal.MedalEvaluation

internal data class GoldenCardContent(
    private val openMedalWall: () -> Unit,
    private val recentMedals: MutableState<List<MedalEvaluation>>,
    private val openMedal: (String) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
                    Text("最近获得", style = MyTimeText.cardTitle)
                    Spacer(Modifier.height(12.dp))
                    // With an empty list, a placeholder caption replaces the row, so no padding
                    // slots are drawn.
                    if (recentMedals.value.isEmpty()) {
                        Text("第一枚成长记录，正在路上。", style = MyTimeText.caption)
                    } else {
                        // clip comes before clickable so the press ripple follows the 14dp
                        // corners. Padding comes after it, so the touch area includes the vertical
                        // padding.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Every medal column and padding slot has weight 1f, so with one to
                            // three medals each column takes a third of the row. With more than
                            // three, the padding count goes negative, repeat adds nothing, and all
                            // medals share the row in narrower columns.
                            recentMedals.value.forEach { evaluation ->
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(14.dp))
                                        .clickable { openMedal(evaluation.definition.id) }
                                        .padding(vertical = 4.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Always drawn as unlocked, whatever the evaluation holds.
                                    MedalArtwork(
                                        visualKey = evaluation.definition.visualKey,
                                        unlocked = true,
                                        tier = evaluation.definition.tier,
                                        size = 56.dp,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    // Single line without wrapping keeps every column the same
                                    // height, and long titles are cut off instead of pushing the
                                    // row taller.
                                    Text(
                                        evaluation.definition.title,
                                        style = MyTimeText.caption.copy(fontSize = 12.sp),
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                        softWrap = false,
                                    )
                                }
                            }
                            // Pad the row with empty slots so medals keep a three-column width
                            repeat(3 - recentMedals.value.size) { Spacer(modifier = Modifier.weight(1f)) }
                        }
                    }
                    Text(
                        text = "全部勋章 ›",
                        modifier = Modifier
                            .clickable(onClick = openMedalWall)
                            .padding(top = 10.dp),
                        color = MyTimeColors.primary,
                        style = MyTimeText.cardBody,
                    )
                }
}

@Composable
internal fun ColumnScope.GoldenCardContent(weekTotal: Long, snap: UsageStatsSource.Snapshot, maxDay: Long) {
    Text("最近 7 天趋势", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(12.dp))
    // Bottom alignment lines every day column up on a shared baseline, so bars of different
    // heights rise from the same floor.
    Row(
        Modifier
            .fillMaxWidth()
            .height(96.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        snap.sevenDays.forEach { uStat ->
            val usgSeconds = uStat.totalSeconds.toFloat()
            // Bar height grows from 18dp up to 90dp relative to the busiest day.
            val fixedHeight = (18 + (usgSeconds * 72f / maxDay)).dp
            // Days with no usage still show the 18dp stub, but in the container colour so they
            // read as empty.
            val colo = if (uStat.totalSeconds > 0L) MyTimeColors.primary else MyTimeColors.primaryContainer
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(fixedHeight)
                        .clip(RoundedCornerShape(4.dp))
                        .background(colo)
                )
                Spacer(Modifier.height(4.dp))
                Text(weekdayCn(uStat.date), color = MyTimeColors.textSecondary, fontSize = 11.sp)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // The daily average always divides by 7 with Long division, so any remainder is dropped.
    Text(
        "本周累计 ${formatUsageMinutes(weekTotal)} · 日均 ${formatUsageMinutes(weekTotal / 7)}",
        style = MyTimeText.caption
    )
}
