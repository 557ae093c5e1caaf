/*
 * Adds the protection setup and account rows in every build, with a diagnostics row between them
 * only in debug builds.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obvovo.BuildConfig

/** 保护设置、诊断（仅调试构建）与账号入口。 */
@Composable
fun ColumnScope.GoldenSettingsProtectionRows(
    onOpenProtectionSetup: () -> Unit,
    onOpenDiagnostics: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    MineRow(
        title = "保护设置",
        subtitle = "无障碍 / 自启动 / 电池 / 最近任务锁定",
        onClick = onOpenProtectionSetup,
    )
    // The build flag controls this row, not a nullable callback, so release callers must still
    // pass onOpenDiagnostics even though it goes unused.
    if (BuildConfig.DEBUG) {
        MineRow(
            title = "兼容性诊断",
            subtitle = "查看无障碍服务启动链与本地日志",
            onClick = onOpenDiagnostics,
        )
    }
    MineRow(
        title = "账号",
        subtitle = "登录 / 注册 / 设备管理",
        onClick = onOpenAccount,
    )
}
