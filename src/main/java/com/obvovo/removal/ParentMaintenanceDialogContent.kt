/*
 * Fills the parent maintenance dialog by emitting a title, an explanation, a status line and four
 * full-width buttons into the caller's Column. The class holds no state of its own; each button
 * forwards to one constructor callback. The status line reads the shared snapshot state, so it
 * updates whenever the caller writes a new snapshot.
 */
package com.obvovo.removal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

class ParentMaintenanceDialogContent(
    private val onOpenAppInfo: () -> Unit,
    private val onOpenAccessibility: () -> Unit,
    private val onEnd: () -> Unit,
    private val onDismiss: () -> Unit,
    private val snapshot: MutableState<RemovalProtectionSnapshot>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "家长维护",
            style = MyTimeText.cardTitle,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "维护窗口内，MyTime 相关系统设置不会被记录为异常。窗口结束后自动恢复保护。",
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(10.dp))
        // Reading snapshot.value during composition subscribes this content to it, so a change in
        // maintenance.active switches the countdown to the "ended" message.
        if (snapshot.value.maintenance.active) {
            Text(
                text = "剩余 ${snapshot.value.maintenance.remainingSeconds} 秒",
                style = MyTimeText.cardBody,
                color = MyTimeColors.primary,
            )
        } else {
            Text(
                text = "维护窗口已结束，保护已恢复。",
                style = MyTimeText.cardBody,
                color = MyTimeColors.positive,
            )
        }
        Spacer(Modifier.height(14.dp))
        GoldenPillButton(
            text = "打开 MyTime 应用信息",
            onClick = onOpenAppInfo,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        GoldenPillButton(
            text = "打开无障碍设置",
            onClick = onOpenAccessibility,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // onEnd is wired without checking maintenance.active, so this button stays clickable after
        // the window has ended.
        GoldenPillButton(
            text = "结束维护",
            onClick = onEnd,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        GoldenPillButton(
            text = "关闭",
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
