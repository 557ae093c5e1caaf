package com.obvovo.student

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenCard
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.QuietLinkRow

@androidx.compose.runtime.Composable
private fun StudentManageScreen(
    state: PrivacyAppUiState.SignedIn,
    showBack: Boolean,
    onBack: () -> Unit,
    onGrantPermission: () -> Unit,
    onGrantBgLocation: () -> Unit,
    onNotificationSettings: () -> Unit,
    onNavigateHome: () -> Unit,
    onOpenSafetyCenter: () -> Unit,
    onOpenDeviceSettings: () -> Unit,
    onRestartPairing: () -> Unit,
    onLeaveMode: () -> Unit,
) {
    val contract = state.contract
    // The value is always true here because the state type is already SignedIn.
    val parentSummary = rememberStudentParentSummary(
        amapGaodeConfigured = MyTimeBuildConfig.hasAmapGaodeKey,
        isSignedIn = true,
        studentAccountId = contract.studentAccountId,
        studentActiveLearningSessionId = contract.studentActiveLearningSessionId,
        studentLastSyncSuccess = state.studentLastSyncSuccess,
        onRestartPairing = onRestartPairing,
        onNotificationSettings = onNotificationSettings,
        onGrantPermission = onGrantPermission,
        onGrantBgLocation = onGrantBgLocation,
        onTriggerLocationUpload = { },
    )

    StudentScreenScaffold(
        title = "父母端状态",
        showBack = showBack,
        onBack = onBack,
    ) {
        GoldenCard {
            Text(
                text = parentSummary.headline,
                style = MyTimeText.cardTitle,
                color = if (parentSummary.overallStatus == StudentParentOverallStatus.HEALTHY) {
                    MyTimeColors.positive
                } else {
                    MyTimeColors.warning
                },
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = parentSummary.subline,
                style = MyTimeText.caption,
                color = MyTimeColors.textSecondary,
            )
            Spacer(Modifier.height(10.dp))
            ParentSummaryRow(row = parentSummary.entertainmentRow)
            ParentSummaryRow(row = parentSummary.strongProtectionRow)
            // Both labels open the safety center, and only the text depends on whether the summary
            // asks for REVIEW.
            QuietLinkRow(
                text = if (parentSummary.action == StudentParentSummaryAction.REVIEW) "查看问题" else "管理保护",
                onClick = onOpenSafetyCenter,
            )
        }

        SurfaceCard {
            Text("自检与权限", style = MyTimeText.cardTitle, color = MyTimeColors.textPrimary)
            Spacer(Modifier.height(6.dp))
            Text(
                text = "打开「自检与权限」查看设备状态、修复操作、权限、电池和位置上传。",
                style = MyTimeText.caption,
                color = MyTimeColors.textSecondary,
            )
            Spacer(Modifier.height(10.dp))
            // This leads to the same destination as the link row above, as a more prominent entry
            // point.
            GoldenPillButton(
                text = "打开自检与权限",
                onClick = onOpenSafetyCenter,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // Leaving the mode is placed last, after status and self-check.
        StudentExitModeCard(onLeaveMode = onLeaveMode)
    }
}
