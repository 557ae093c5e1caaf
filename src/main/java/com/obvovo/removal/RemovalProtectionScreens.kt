/*
 * Turns a list of removal-protection capability states into checklist rows, a satisfied/required
 * count, warning labels and status text, and draws the student safety screen and its dialogs from
 * a RemovalProtectionSnapshot. The cooldown and parent maintenance dialogs take a snapshot
 * provider rather than a snapshot. Each copies the provider's result into remembered state and
 * re-reads it in a loop while shown. The student screen keeps one remembered flag that decides
 * whether the limitations dialog is shown. The flag is handed to the limitations card, and the
 * dialog's dismiss clears it.
 */
package com.obvovo.removal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.material3.Text
import com.obvovo.ui.GoldenCard
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MutedPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimePage
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.PrimaryAction
import com.obvovo.ui.ScreenHeader
import kotlinx.coroutines.delay

/**
 * Keeps only capabilities in STRICT_CHECKLIST, in input order. The summary and attention labels
 * both start from this list, so an item outside the checklist is never counted or flagged.
 */
fun removalChecklistItems(
    capabilities: List<RemovalCapabilityState>
): List<RemovalCapabilityState> =
    capabilities.filter { it.capability in RemovalProtectionProjection.STRICT_CHECKLIST }

fun removalCapabilitySummary(
    capabilities: List<RemovalCapabilityState>
): String {
    // Required means both in the checklist and in STRICT_REQUIRED. With three such items of which
    // two are satisfied, the text reads 2/3. With none, it reads 0/0.
    val required = removalChecklistItems(capabilities).filter {
        it.capability in RemovalProtectionProjection.STRICT_REQUIRED
    }
    return "已生效 ${required.count { it.isSatisfied }}/${required.size} 项"
}

/**
 * Labels appear in checklist order, and the status card joins them with 、.
 */
fun removalAttentionLabels(
    capabilities: List<RemovalCapabilityState>
): List<String> =
    removalChecklistItems(capabilities)
        .filter(::removalCapabilityIsWarning)
        .map { it.capability.label }

/**
 * The branches are checked top-down and the first match wins. Unsupported overrides everything,
 * and partial-by-design wins over lost. A required item that is effective but unsatisfied shows
 * 已开启, because effective is tested before requested.
 */
fun removalCapabilityStateText(cap: RemovalCapabilityState): String = when {
    !cap.supported -> "此设备不支持"
    cap.capability in RemovalProtectionProjection.PARTIAL_BY_DESIGN -> "部分（平台限制）"
    cap.wasLost -> "已失效"
    cap.capability in RemovalProtectionProjection.STRICT_REQUIRED && cap.isSatisfied -> "已生效"
    cap.effective -> "已开启"
    cap.requested && cap.capability in RemovalProtectionProjection.STRICT_REQUIRED -> "待处理"
    else -> "未开启"
}

/**
 * A warning needs an unsatisfied item that is not partial by design and is either lost or
 * required. An optional item that was never lost never warns.
 */
fun removalCapabilityIsWarning(cap: RemovalCapabilityState): Boolean =
    !cap.isSatisfied &&
        cap.capability !in RemovalProtectionProjection.PARTIAL_BY_DESIGN &&
        (cap.wasLost || cap.capability in RemovalProtectionProjection.STRICT_REQUIRED)

/**
 * Only APP_EXIT_GUARD gets a parent-specific wording; every other capability keeps its own label.
 */
fun parentCapabilityLabel(cap: RemovalCapability): String = when (cap) {
    RemovalCapability.APP_EXIT_GUARD -> "退出保护"
    else -> cap.label
}

@Composable
fun StudentSafetyScreen(
    snapshot: RemovalProtectionSnapshot,
    onEnableStrict: () -> Unit,
    onGrantDeviceAdmin: () -> Unit,
    onOpenAccessibility: () -> Unit,
    onMaintenance: () -> Unit,
    onOpenRecords: () -> Unit,
    onRequestDisable: () -> Unit
) {
    val showLimitations = remember { mutableStateOf(false) }
    MyTimePage(background = MyTimeColors.pageBackgroundPlain) {
        ScreenHeader("安全与防绕过", "防止孩子轻易修改规则、关闭保护或移除 MyTime")
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            studentSafetyStatusCard(snapshot)
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentSafetyCapabilitiesContent(snapshot, onGrantDeviceAdmin, onOpenAccessibility)
        }
        // The enable action shows only when strict mode is off, and the disable button below shows
        // only when it is on.
        if (!snapshot.strictEnabled) {
            Spacer(Modifier.height(8.dp))
            PrimaryAction("开启强保护", onClick = onEnableStrict, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentSafetyLimitationsContent(onMaintenance, onOpenRecords, showLimitations)
        }
        if (snapshot.strictEnabled) {
            Spacer(Modifier.height(28.dp))
            MutedPillButton("解除强保护", onClick = onRequestDisable, modifier = Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(80.dp))
    }
    // The dialog sits outside MyTimePage and stays composed until its dismiss resets the flag.
    if (showLimitations.value) {
        ProtectionLimitationsDialog(onDismiss = { showLimitations.value = false })
    }
}

@Composable
private fun ProtectionLimitationsDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            // The value returned by ProtectionLimitationsDialogContent is invoked with the card's
            // column scope as receiver, so its rows lay out inside the card.
            with(ProtectionLimitationsDialogContent(onDismiss)) { this@GoldenCard.invoke() }
        }
    }
}

@Composable
fun StrongProtectionCooldownDialog(
    snapshotProvider: () -> RemovalProtectionSnapshot,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // remember captures the first snapshot once, and only the loop below replaces it afterwards.
    val snapshot = remember { mutableStateOf(snapshotProvider()) }
    // Refresh the snapshot every 500 ms while the dialog is shown.
    LaunchedEffect(Unit) {
        // The Unit key keeps the loop from restarting on recomposition. It ends only when the
        // effect's coroutine is cancelled as the dialog leaves composition, which takes effect at
        // delay.
        while (true) {
            snapshot.value = snapshotProvider()
            delay(500)
        }
    }
    // Tapping outside the dialog calls onCancel, the same as the cancel button.
    Dialog(onDismissRequest = onCancel) {
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            cooldownDialogCard(snapshot, onCancel, onConfirm)
        }
    }
}

@Composable
fun ParentMaintenanceDialog(
    snapshotProvider: () -> RemovalProtectionSnapshot,
    onOpenAppInfo: () -> Unit,
    onOpenAccessibility: () -> Unit,
    onEnd: () -> Unit,
    onDismiss: () -> Unit
) {
    val state = remember { mutableStateOf(snapshotProvider()) }
    // Refresh the snapshot every 500 ms while the dialog is shown.
    LaunchedEffect(Unit) {
        while (true) {
            state.value = snapshotProvider()
            delay(500)
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            // The MutableState itself is passed, so the content reads whatever the polling loop
            // last wrote.
            with(ParentMaintenanceDialogContent(onOpenAppInfo, onOpenAccessibility, onEnd, onDismiss, state)) { this@GoldenCard.invoke() }
        }
    }
}

@Composable
internal fun ColumnScope.studentSafetyStatusCard(snapshot: RemovalProtectionSnapshot) {
    Text(snapshot.level.label, style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    Text(snapshot.statusCopy, style = MyTimeText.cardBody)
    Spacer(Modifier.height(6.dp))
    Text(removalCapabilitySummary(snapshot.capabilities), style = MyTimeText.caption, color = MyTimeColors.textSecondary)
    // The warning line is added only when at least one checklist item needs attention.
    val attention = removalAttentionLabels(snapshot.capabilities)
    if (attention.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        Text("需要处理：${attention.joinToString("、")}", style = MyTimeText.caption, color = MyTimeColors.warning)
    }
}

@Composable
internal fun ColumnScope.cooldownDialogCard(
    snapshot: MutableState<RemovalProtectionSnapshot>,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // This is read from snapshot.value on every recomposition, so the polling writes refresh the
    // countdown and canConfirm.
    val cooldown = snapshot.value.cooldown
    Text("解除强保护", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    Text("解除前需要等待冷静期结束，再次确认后才会关闭强保护。", style = MyTimeText.caption)
    Spacer(Modifier.height(10.dp))
    if (cooldown.canConfirm) {
        Text("冷静期已结束，可以确认解除。", style = MyTimeText.cardBody, color = MyTimeColors.positive)
    } else {
        Text("冷静期剩余 ${cooldown.remainingSeconds} 秒", style = MyTimeText.cardBody, color = MyTimeColors.primary)
    }
    Spacer(Modifier.height(14.dp))
    // Confirm stays disabled until the snapshot reports canConfirm.
    GoldenPillButton("确认解除", onConfirm, Modifier.fillMaxWidth(), enabled = cooldown.canConfirm)
    Spacer(Modifier.height(8.dp))
    GoldenPillButton("取消", onCancel, Modifier.fillMaxWidth())
}
