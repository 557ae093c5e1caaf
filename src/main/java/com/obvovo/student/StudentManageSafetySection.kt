/*
 * Renders the safety card from a ready-made summary line and a link row that forwards taps to
 * onOpenSafety. It has no state and no branches.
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
import com.obvovo.ui.QuietLinkRow

/** 学生管理页「安全与防绕过」卡片内容。*/
class StudentManageSafetySection(
    private val summary: StudentParentSummary,
    private val onOpenSafety: () -> Unit,
) {
    @Composable
    operator fun invoke(goldenCard: ColumnScope) {
        Text("安全与防绕过", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(4.dp))
            // The line is shown exactly as given, and this card adds no formatting or status logic
            // of its own.
            Text(summary.safetySummaryLine, style = MyTimeText.caption, color = MyTimeColors.textSecondary)
            QuietLinkRow("管理强保护", onClick = onOpenSafety)
    }
}
