/*
 * Renders an app-usage ranking card inside a caller's column: a title row, an empty-state caption
 * when needed, then one row per entry of top with icon, label, a proportional bar and formatted
 * time. The class only holds the list and the scale value maxSeconds. Content is an extension on
 * ColumnScope, so it must be called inside a Column's content lambda.
 */
package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obvovo.insight.UsageStatsSource

/**
 * Rows appear in the order of top, and nothing here sorts or trims the list, so the caller decides
 * both the ranking and the length.
 */
internal class InsightAppRankingContent(
    private val top: List<UsageStatsSource.AppUsage>,
    private val maxSeconds: Long,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("App 使用排行", modifier = Modifier.weight(1f), style = MyTimeText.cardTitle)
        }
        Spacer(Modifier.height(12.dp))
        // The caption shows only when top is empty, and the forEach below then draws nothing, so
        // the card never shows both.
        if (top.isEmpty()) {
            Text("今天还没有记录到应用使用。", style = MyTimeText.caption)
        }
        top.forEach { usage ->
            Row(
                modifier = Modifier.padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppIcon(packageName = usage.packageName, size = 34.dp)
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the label and bar all the width left after the icon, spacers and
                // minutes text.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = usage.label,
                        style = MyTimeText.cardBody,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Usage bar: filled portion is this app's share of the top app's time.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(MyTimeColors.primaryContainer),
                    ) {
                        // The fill fraction is foregroundSeconds divided by maxSeconds as floats:
                        // for example, 1800 over 3600 gives 0.5, a half-width bar over the lighter
                        // track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(usage.foregroundSeconds.toFloat() / maxSeconds)
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(MyTimeColors.primary),
                        )
                    }
                }
                Spacer(Modifier.width(10.dp))
                // formatUsageMinutes receives raw seconds, and End alignment keeps the time flush
                // against the row's trailing edge.
                Text(
                    text = formatUsageMinutes(usage.foregroundSeconds),
                    textAlign = TextAlign.End,
                    style = MyTimeText.caption,
                )
            }
        }
    }
}
