/*
 * Lays out the body of a confirmation dialog inside the caller's column: a title, a caption saying
 * adult mode returns while the child's records and rules are kept, then two buttons. It holds no
 * state; each button only invokes the callback the caller passed in.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeText

@Composable
internal fun ColumnScope.EndChildUseConfirmDialogContent(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    Text(
        "结束孩子使用？",
        style = MyTimeText.cardTitle,
    )
    Spacer(Modifier.height(6.dp))
    Text(
        "结束后将恢复成人模式。\n" +
            "孩子的学习记录和娱乐规则会保留，下次使用时可以继续。",
        style = MyTimeText.caption,
    )
    Spacer(Modifier.height(14.dp))
    // Both buttons use weight(1f), so they split the row width equally after the 10dp gap.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        GoldenPillButton("取消", onDismiss, Modifier.weight(1f))
        GoldenPillButton("结束孩子使用", onConfirm, Modifier.weight(1f))
    }
}
