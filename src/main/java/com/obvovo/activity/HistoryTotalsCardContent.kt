/*
 * Renders a two-column block of totals from a HistoryData. The left column shows todaySeconds and
 * sevenSeconds, and the right column shows todayEarnedSeconds and sevenEarnedSeconds. Each value
 * is passed through formatFactDuration and placed under a caption text. The earned values are
 * drawn in the positive color.
 */
package com.obvovo.activity

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.medal.formatFactDuration
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

/**
 * Called from a column-scoped content lambda, such as a GoldenCard's, with that ColumnScope.
 */
internal class HistoryTotalsCardContent(private val data: HistoryData) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Both columns take weight 1f, so each gets half the row width whatever its text length.
        // Both align to the top, so their captions line up.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("今天现实投入", style = MyTimeText.caption)
                Spacer(Modifier.height(4.dp))
                Text(formatFactDuration(data.todaySeconds), style = MyTimeText.cardTitle)
                Spacer(Modifier.height(10.dp))
                Text("7 天现实投入", style = MyTimeText.caption)
                Spacer(Modifier.height(4.dp))
                Text(formatFactDuration(data.sevenSeconds), style = MyTimeText.cardTitle)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("今天换得", style = MyTimeText.caption)
                Spacer(Modifier.height(4.dp))
                // Only a strictly positive count gets the plus sign and the formatted duration.
                // Zero or a negative count falls back to a fixed text: todayEarnedSeconds 0 shows
                // that text, while 90 shows a plus sign before formatFactDuration(90).
                val today = if (data.todayEarnedSeconds > 0) "+${formatFactDuration(data.todayEarnedSeconds)}" else "0 分钟"
                Text(today, color = MyTimeColors.positive, style = MyTimeText.cardTitle)
                Spacer(Modifier.height(10.dp))
                Text("7 天换得", style = MyTimeText.caption)
                Spacer(Modifier.height(4.dp))
                // The same rule as the value for today, applied to sevenEarnedSeconds.
                val seven = if (data.sevenEarnedSeconds > 0) "+${formatFactDuration(data.sevenEarnedSeconds)}" else "0 分钟"
                Text(seven, color = MyTimeColors.positive, style = MyTimeText.cardTitle)
            }
        }
    }
}
