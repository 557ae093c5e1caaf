/*
 * Adds the about and support rows to the caller's column and passes each tap straight to its
 * callback, with no spacer between them.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 关于与帮助反馈入口。 */
@Composable
fun ColumnScope.GoldenMineSupportRows(
    openAbout: () -> Unit,
    openSupport: () -> Unit,
) {
    MineRow(
        title = "关于 MyTime",
        subtitle = "把时间，还给自己。",
        onClick = openAbout,
    )
    MineRow(
        title = "帮助与反馈",
        subtitle = "支付问题 / 我的工单",
        onClick = openSupport,
    )
}
