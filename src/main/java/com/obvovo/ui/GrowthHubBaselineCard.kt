/*
 * Draws the body of a growth-hub card inside a Column from two shared states, the spend baseline
 * and the growth facts. Reading each state's value during composition means the card redraws when
 * either state is replaced. While the baseline is still building, the card shows a days counter;
 * once it is ready, it shows the typical daily amount and, when recent data exists, how the recent
 * average compares with it.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.product.GrowthFactMetrics
import com.obvovo.product.ObservedSpendBaseline

internal class GrowthHubBaselineCard(
    private val baseline: MutableState<ObservedSpendBaseline>,
    private val growthFacts: MutableState<GrowthFactMetrics>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("了解你的时间习惯", style = MyTimeText.cardTitle)
        // Building shows eligibleDays out of requiredDays as a progress counter; Ready shows
        // baselineSeconds and the recent comparison.
        when (val state = baseline.value) {
            is ObservedSpendBaseline.Building -> {
                Spacer(Modifier.height(6.dp))
                Text(
                    "${state.eligibleDays} / ${state.requiredDays} 天",
                    style = MyTimeText.bigBalance.copy(fontSize = 28.sp),
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "正在建立你的个人消费基线。积累一些真实使用记录后，这里会逐渐看见你的时间变化。",
                    style = MyTimeText.caption,
                )
            }
            is ObservedSpendBaseline.Ready -> {
                Spacer(Modifier.height(6.dp))
                Text("个人历史观测消费基线", style = MyTimeText.caption)
                Spacer(Modifier.height(2.dp))
                Text(
                    "通常每天约 ${formatDuration(state.baselineSeconds)}",
                    style = MyTimeText.cardBody,
                )
                // The last entry of dailySeries is dropped and zero-spend entries are filtered
                // out, so neither pulls the average down. For example, [1200, 0, 1800, 600]
                // becomes [1200, 1800].
                val completedRecent = growthFacts.value
                    .dailySeries
                    .dropLast(1)
                    .map { it.spendSeconds }
                    .filter { it > 0L }
                // With no qualifying entries, only the baseline line is shown and no comparison is
                // drawn.
                if (completedRecent.isNotEmpty()) {
                    // Integer division truncates, so [1000, 1001] averages to 1000; the isNotEmpty
                    // check keeps size above zero.
                    val recentAverage = completedRecent.sum() / completedRecent.size
                    // The difference is always formatted as a positive amount. With a baseline of
                    // 1800 and an average of 1500, the text reads less by formatDuration(300);
                    // only an exact match gives the close-to-usual text.
                    val direction = when {
                        recentAverage < state.baselineSeconds ->
                            "比过去通常少 ${formatDuration(state.baselineSeconds - recentAverage)}"
                        recentAverage > state.baselineSeconds ->
                            "比过去通常多 ${formatDuration(recentAverage - state.baselineSeconds)}"
                        else -> "和过去通常接近"
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "最近完成日平均 ${formatDuration(recentAverage)} · $direction",
                        style = MyTimeText.caption,
                    )
                }
            }
        }
    }
}
