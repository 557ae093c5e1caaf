/*
 * Draws a seven-day usage chart into a card column: a title, a 96dp row with one equal-width bar
 * per entry in snap.sevenDays, a weekday label under each bar, and a caption with the week's total
 * and daily average. Bar heights are scaled against maxDay, which the caller supplies.
 */
package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvovo.insight.UsageStatsSource

@Composable
internal fun ColumnScope.WeekTrendCardContent(weekTotal: Long, snap: UsageStatsSource.Snapshot, maxDay: Long) {
    Text("最近 7 天趋势", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(12.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .height(96.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Example: a day whose totalSeconds is half of maxDay gets 18 + 0.5 × 72 = 54dp. A day
        // with no usage still gets an 18dp bar, drawn in the container colour so it reads as
        // empty.
        snap.sevenDays.forEach { day ->
            val usageSeconds = day.totalSeconds.toFloat()
            // Bar height grows from 18dp up to 90dp relative to the busiest day.
            val barHeight = (18 + (usageSeconds * 72f / maxDay)).dp
            val barColor = if (day.totalSeconds > 0L) MyTimeColors.primary else MyTimeColors.primaryContainer
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(barHeight)
                        .clip(RoundedCornerShape(4.dp))
                        .background(barColor)
                )
                Spacer(Modifier.height(4.dp))
                Text(weekdayCn(day.date), color = MyTimeColors.textSecondary, fontSize = 11.sp)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    // The average divides by 7 in Long arithmetic and drops the remainder. It always uses 7,
    // however many days actually have usage.
    Text(
        "本周累计 ${formatUsageMinutes(weekTotal)} · 日均 ${formatUsageMinutes(weekTotal / 7)}",
        style = MyTimeText.caption
    )
}
