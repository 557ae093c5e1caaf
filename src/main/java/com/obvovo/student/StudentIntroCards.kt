/*
 * Two composable content lambdas hold the fixed Chinese copy for the student-mode intro. One
 * explains parent setup and the PIN, and the other warns that uninstalling, clearing data or
 * revoking permissions can defeat the protection.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

/**
 * The receiver is ColumnScope, so callers invoke this inside a Column; the 12.dp spacer separates
 * the body text from the caption.
 */
internal val studentIntroBody: @Composable ColumnScope.() -> Unit = {
    Text("学生模式由家长设置。开启后，娱乐类 App 的使用规则由家长决定，孩子不能自行关闭保护。", style = MyTimeText.cardBody)
    Spacer(Modifier.height(12.dp))
    Text("家长先设置一组 PIN。之后修改规则、退出学生模式都需要这串 PIN。", style = MyTimeText.caption)
}

/**
 * The secondary text colour gives this caveat less emphasis than the body text.
 */
internal val studentInstallCaveat: @Composable ColumnScope.() -> Unit = {
    Text(
        "说明：当前手机使用普通安装保护。在系统设置中卸载 MyTime、清除数据或关闭必要权限，可能使保护失效。MyTime 会检测可检测的异常并提示恢复。",
        color = MyTimeColors.textSecondary,
        style = MyTimeText.caption,
    )
}
