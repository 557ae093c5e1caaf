/*
 * Renders the body of a today-only extra-time dialog inside a column: three pill buttons pass
 * their minutes as seconds to onGrant, and a final button calls onDismiss.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeText

/**
 * 临时追加时长对话框内容：+5/+15/+30 分钟按钮与取消按钮。
 *
 * @param onDismiss 取消回调
 * @param onGrant 选定 +N 分钟（60L * minutes 秒）
 */
@Composable
internal fun ColumnScope.StudentTempAllowDialogContent(
    onDismiss: () -> Unit,
    onGrant: (seconds: Long) -> Unit
) {
    Text(text = "临时允许更多时间", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    Text(text = "仅对今天生效，不会改变每日规则。", style = MyTimeText.caption)
    Spacer(Modifier.height(14.dp))
    // Minutes become seconds before the callback, e.g. 15 gives 60 * 15 = 900; list order sets
    // button order from top to bottom.
    for (minutes in listOf(5L, 15L, 30L)) {
        GoldenPillButton(
            text = "+${minutes} 分钟",
            onClick = { onGrant(60L * minutes) },
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(7.dp))
    }
    // Adds to the 7 dp spacer left after the last option, so 11 dp separates the options from the
    // cancel button.
    Spacer(Modifier.height(4.dp))
    GoldenPillButton(text = "取消", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
}
