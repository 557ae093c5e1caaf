/*
 * Lays out two tappable rows, medals then activity history, inside the caller's column, and passes
 * each tap to its matching callback.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 勋章与活动记录入口。 */
@Composable
fun ColumnScope.GoldenMineAchievementRows(
    openMedals: () -> Unit,
    openActivityHistory: () -> Unit,
) {
    MineRow(
        title = "我的勋章",
        subtitle = "记录真实活动带来的成长",
        onClick = openMedals,
    )
    // A 6 dp gap separates the two rows, and this file adds no other spacing.
    Spacer(Modifier.height(6.dp))
    MineRow(
        title = "活动记录",
        subtitle = "你真实完成的现实活动",
        onClick = openActivityHistory,
    )
}
