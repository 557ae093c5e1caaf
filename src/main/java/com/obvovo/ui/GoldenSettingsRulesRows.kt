/*
 * Adds a heading and three rule rows whose taps all call one callback, each with its own fixed
 * rule type key.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 高级保护规则入口，点击时传入对应规则类型。 */
@Composable
fun ColumnScope.GoldenSettingsRulesRows(
    onOpenAdvancedRules: (String) -> Unit,
) {
    Text("高级保护规则", style = MyTimeText.cardTitle)
    // The keys are plain strings, so renaming one here changes what onOpenAdvancedRules receives,
    // with no compile-time check.
    MineRow(
        title = "每日时间规则",
        subtitle = "每天相同 / 工作日与周末",
        onClick = { onOpenAdvancedRules("max_time") },
    )
    MineRow(
        title = "指定时间段保护",
        subtitle = "在指定星期和时段禁止使用",
        onClick = { onOpenAdvancedRules("time_windows") },
    )
    MineRow(
        title = "专注与夜间保护",
        subtitle = "专注计时 / 夜间时段",
        onClick = { onOpenAdvancedRules("focus_night") },
    )
}
