/*
 * Draws an hourly usage chart from a snapshot: one bottom-aligned bar per entry of its hourly
 * list, each sized against maxHour, with hour labels underneath.
 */
package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
internal fun ColumnScope.InsightBarsContent(snap: UsageStatsSource.Snapshot, maxHour: Long) {
    Text("使用强度分布（按小时）", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(12.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .height(84.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // For example, with maxHour 3,600,000 ms, an entry of 1,800,000 ms gives 4 + 38 = 42dp.
        snap.hourly.forEach { ms ->
            // 4dp minimum, scaled up to 80dp relative to the busiest hour
            val h = (4 + (ms.toFloat() * 76f / maxHour)).dp
            // Equal weights split the row width evenly between bars after the 2dp gaps; zero-use
            // hours keep the 4dp stub in the container colour.
            Box(
                Modifier
                    .weight(1f)
                    .height(h)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (ms > 0L) MyTimeColors.primaryDim else MyTimeColors.primaryContainer,
                    ),
            )
        }
    }
    Spacer(Modifier.height(4.dp))
    // SpaceBetween puts the labels at the left edge, centre and right edge, not under particular
    // bars.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text("0", color = MyTimeColors.textSecondary, fontSize = 10.sp)
        Text("12", color = MyTimeColors.textSecondary, fontSize = 10.sp)
        Text("23", color = MyTimeColors.textSecondary, fontSize = 10.sp)
    }
}
