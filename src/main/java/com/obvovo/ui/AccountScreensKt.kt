package com.obvovo.ui

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

/**
 * Switching is allowed outright only when no user is bound or the same user signs in again.
 */
internal suspend fun checkLocalBinding(context: Context, newUserId: String): LocalBindingCheck {
    val bound = AuthStore.boundUserId(context) ?: return LocalBindingCheck.Allowed
    if (bound == newUserId) return LocalBindingCheck.Allowed
    // Only a confirmed missing old account gives Orphan; any other status, or a failed lookup,
    // blocks the switch.
    return when (val status = MyTimeApi.accountStatus(bound)) {
        is MyTimeApi.Result.Ok -> if (status.data == MyTimeApi.AccountStatus.ACCOUNT_NOT_FOUND) {
            LocalBindingCheck.Orphan
        } else {
            LocalBindingCheck.Blocked("此设备上的旧账号仍存在，不能直接切换账号")
        }
        is MyTimeApi.Result.Err -> LocalBindingCheck.Blocked("无法确认原账号状态：${status.message}")
    }
}

@Composable
internal fun OrphanBindingDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Dismissing the dialog counts as cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onConfirm) { Text("继续迁移") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
        title = { Text("确认本机状态迁移") },
        text = { Text("以下本机状态将清空并迁移到新账号：测试历史、复测排期、检测历史缓存。结果中会显示 old_snapshot_archived / local_state_reset_confirmed。") },
    )
}
