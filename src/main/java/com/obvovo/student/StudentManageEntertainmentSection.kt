/*
 * Renders the entertainment-time card for the student management page inside a card column. The
 * configured flag and today's view pick between a setup prompt and today's remaining time with app
 * count and rule summary. The configured flag alone picks the button label and whether the
 * temporary-allow link appears. Taps go to the two callbacks given at construction.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.QuietLinkRow

/** 学生管理页「娱乐时间」卡片内容。*/
class StudentManageEntertainmentSection(
    private val entertainmentState: StudentEntertainmentState,
    private val today: StudentTodayView?,
    private val entertainmentAppCount: Int,
    private val onOpenRules: () -> Unit,
    private val onTempAllow: () -> Unit,
) {
    @Composable
    operator fun invoke(goldenCard: ColumnScope) {
        Text("娱乐时间", style = MyTimeText.cardTitle)
        // Either condition shows the setup prompt, so configured rules with a null today still
        // land here while the button below already reads "管理娱乐规则".
        if (!entertainmentState.configured || today == null) {
                Spacer(Modifier.height(6.dp))
                Text("还没有设置娱乐规则", style = MyTimeText.cardBody)
            Spacer(Modifier.height(2.dp))
                Text("设置孩子可以使用哪些娱乐 App，以及每天可以使用多久。", style = MyTimeText.caption, color = MyTimeColors.textSecondary)
        } else {
                Spacer(Modifier.height(8.dp))
                Text("今天剩余 ${formatMinutesOrSeconds(today.remainingEntertainmentSeconds)}", style = MyTimeText.cardTitle, color = MyTimeColors.primary)
            Spacer(Modifier.height(2.dp))
                Text("$entertainmentAppCount 个娱乐 App · ${entertainmentRuleSummary(entertainmentState)}", style = MyTimeText.caption, color = MyTimeColors.textSecondary)
            // This extra line appears only for a positive temporary allowance; dividing by 60
            // shows it in minutes.
            if (entertainmentState.tempAllowSeconds > 0) {
                Spacer(Modifier.height(2.dp))
                Text("今天已临时允许 +${entertainmentState.tempAllowSeconds / 60} 分钟", style = MyTimeText.caption, color = MyTimeColors.textSecondary)
            }
        }
        Spacer(Modifier.height(12.dp))
        GoldenPillButton(
            if (entertainmentState.configured) "管理娱乐规则" else "设置娱乐规则",
            onClick = onOpenRules,
            modifier = Modifier.fillMaxWidth(),
        )
        // Without configured rules this card offers no way to reach onTempAllow.
        if (entertainmentState.configured) {
            QuietLinkRow("临时允许更多时间", onClick = onTempAllow)
        }
    }
}
