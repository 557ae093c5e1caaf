/*
 * Adds the app settings rows: update check and app info in every case, plus a debug row.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 应用分组：版本、系统设置与开发工具入口。 */
@Composable
fun ColumnScope.GoldenSettingsAppRows(
    onCheckUpdate: () -> Unit,
    onOpenAppInfo: () -> Unit,
    onOpenDebug: (() -> Unit)?,
) {
    MineRow(
        title = "检查更新",
        subtitle = "检查是否有新版本",
        onClick = onCheckUpdate,
    )
    MineRow(
        title = "应用与权限详情",
        subtitle = "系统应用信息、权限与存储",
        onClick = onOpenAppInfo,
    )
    // When the callback is null, the debug row is left out entirely, so the caller decides whether
    // it appears.
    if (onOpenDebug != null) {
        MineRow(
            title = "QA / Debug",
            subtitle = "仅限调试构建的开发工具",
            onClick = onOpenDebug,
        )
    }
}
