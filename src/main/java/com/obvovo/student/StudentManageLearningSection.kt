/*
 * Renders the learning-reward card. If at least one learning session is recorded today, it shows
 * the count and total learned time, plus the earned bonus when positive. Otherwise it shows a hint
 * on how to earn extra entertainment time.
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

/** 学生管理页「学习奖励」卡片内容。*/
class StudentManageLearningSection(
    private val today: StudentTodayView?,
    private val earnedBonusSeconds: Long,
) {
    @Composable
    operator fun invoke(goldenCard: ColumnScope) {
        Text("学习奖励", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(6.dp))
        // A null today and a zero count both fall to the hint, so the card never shows "今天完成 0 次".
        if (today != null && today.learnedCountToday > 0) {
                Text("今天完成 ${today.learnedCountToday} 次学习 · 共 ${formatMinutesOrSeconds(today.learnedTodaySeconds)}", style = MyTimeText.cardBody)
            if (earnedBonusSeconds > 0) {
                Spacer(Modifier.height(2.dp))
                Text("获得额外娱乐时间 +${formatMinutesOrSeconds(earnedBonusSeconds)}", style = MyTimeText.caption, color = MyTimeColors.positive)
            }
        } else {
            Text("完成阅读、专注或学习活动，可以获得额外娱乐时间。", style = MyTimeText.caption, color = MyTimeColors.textSecondary)
        }
    }
}
