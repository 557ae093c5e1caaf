/*
 * Fills a dialog that explains what student mode's protection can and cannot prevent, emitted into
 * the caller's Column. It has no state, and its only interaction is the acknowledge button, which
 * calls onDismiss.
 */
package com.obvovo.removal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeText

class ProtectionLimitationsDialogContent(
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "保护能力与限制",
            style = MyTimeText.cardTitle,
        )
        Spacer(Modifier.height(8.dp))
        // The three sentences are joined with "\n" so they render as separate lines within one
        // Text.
        Text(
            text = "学生模式为「家长管理」级别：可阻止孩子在 MyTime 内自行修改规则、退出学生模式或减弱保护。\n"
                + "在普通安装条件下，系统层面的卸载、清除数据或强制停止仍可能使保护失效。\n"
                + "MyTime 会检测可检测的异常，并提示家长恢复。",
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(14.dp))
        GoldenPillButton(
            text = "知道了",
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
