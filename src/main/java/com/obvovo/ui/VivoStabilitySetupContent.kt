/*
 * Shows a fixed advice card about vendor battery and autostart settings. Its button tries to open
 * the vendor background manager screen built by OemSupport and falls back to the app details
 * screen.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.protection.OemSupport

internal class VivoStabilitySetupContent(
    private val context: Context,
) {
    @Composable
    fun invoke(goldenCard: ColumnScope) {
        // There is no status to check here, so the state is always ADVICE and okText and
        // missingText are the same.
        SetupItem(
            title = "后台运行与省电策略",
            state = SetupState.ADVICE,
            okText = "建议设置",
            missingText = "建议设置",
            body = "vivo / iQOO 的省电策略比较积极：系统可能在后台回收无障碍服务，表现为「保护突然失效」。建议同时完成：\n① 设置 → 电池 → 后台耗电管理 → MyTime → 允许后台耗电；\n② i 管家 → 应用管理 → 权限管理 → 自启动 → 允许 MyTime；\n③ 最近任务中锁定 MyTime（防止一键清理结束进程）。",
        )
        Spacer(Modifier.height(8.dp))
        PrimaryAction("去设置", onClick = {
            // Fall back to the app details page when the vendor screen cannot be opened
            runCatching { context.startActivity(OemSupport.vivoBackgroundManagerIntent(context)) }
                .onFailure { context.startActivity(OemSupport.appDetailsIntent(context)) }
        })
    }
}
