package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.net.ApiConfig
import com.obvovo.net.MyTimeApi

@Composable
fun RegisterScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    // While loading is true, every field is disabled.
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null value here is what shows each dialog, so clearing the value closes it.
    val orphanAccount = remember { mutableStateOf<MyTimeApi.AuthData?>(null) }
    val trialMembership = remember { mutableStateOf<MyTimeApi.Membership?>(null) }
    val passwordFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // While orphanAccount is set, this dialog stays up. Dismissing it clears the pending account
    // and resets loading so the fields accept input again.
    orphanAccount.value?.let { data ->
        OrphanBindingDialog(
            onConfirm = {
                rebindOrphanData(
                    context = context,
                    pending = data,
                    orphanAccount = orphanAccount,
                    onDone = onDone,
                    loading = loading,
                    trialMembership = trialMembership,
                    error = error,
                )
            },
            onCancel = {
                orphanAccount.value = null
                loading.value = false
            },
        )
    }

    // The trial notice holds back onDone, so the caller leaves this screen only after the user
    // presses the button.
    trialMembership.value?.let { membership ->
        AlertDialog(
            // The trial notice can only be closed through its button.
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        trialMembership.value = null
                        onDone()
                    },
                ) { Text("我知道了") }
            },
            title = { Text("已开通 7 日试用") },
            text = {
                Text("有效期至 ${formatTrialDate(membership.expiresAt.orEmpty())}。期间可使用完整会员功能。")
            },
        )
    }

    AuthPageShell(
        title = "创建 MyTime 账号",
        subtitle = "从今天开始，重新拥有自己的时间。",
        allowBack = true,
        onBack = onDone,
    ) {
        // Without a configured service the form is never built, so submit cannot run. The login
        // row below is still shown.
        if (!ApiConfig.configured()) {
            AuthNotice("账号服务暂时不可用，注册暂不可用，请稍后重试。")
        } else {
            AuthField(
                label = "账号（3-24 位字母/数字/下划线）",
                value = username.value,
                onValueChange = { username.value = it; error.value = null },
                singleLine = true,
                enabled = !loading.value,
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
            )
            Spacer(Modifier.height(14.dp))
            AuthField(
                label = "密码（至少 8 位）",
                value = password.value,
                onValueChange = { password.value = it; error.value = null },
                singleLine = true,
                hidden = !showPassword.value,
                toggleLabel = if (showPassword.value) "隐藏" else "显示",
                onToggle = { showPassword.value = !showPassword.value },
                enabled = !loading.value,
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { confirmFocus.requestFocus() }),
                focusRequester = passwordFocus,
            )
            Spacer(Modifier.height(14.dp))
            AuthField(
                label = "确认密码",
                value = confirm.value,
                onValueChange = { confirm.value = it; error.value = null },
                singleLine = true,
                hidden = !showPassword.value,
                enabled = !loading.value,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = {
                    registerSubmit(keyboard, scope, username, password, confirm, error, loading, context, orphanAccount, onDone, trialMembership)
                }),
                focusRequester = confirmFocus,
            )
            AuthError(error.value)

            Spacer(Modifier.height(20.dp))
            AuthSubmitButton(
                label = "创建账号",
                loading = loading.value,
                onClick = {
                    registerSubmit(keyboard, scope, username, password, confirm, error, loading, context, orphanAccount, onDone, trialMembership)
                },
            )
        }

        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "已有账号？",
                color = MyTimeColors.textSecondary,
                fontSize = 14.sp,
            )
            GoldenTextAction("登录", onDone)
        }
    }
}

/**
 * Turns an ISO-style timestamp into a spoken date using only the part before 'T'.
 * "YYYY-MM-DDThh:mm" gives "YYYY 年 MM 月 DD 日", keeping any zero padding. If that part does not
 * split into three pieces on '-', it is returned unchanged, and a blank value falls back to a
 * fixed label.
 */
private fun formatTrialDate(value: String): String {
    val datePart = value.substringBefore('T')
    val parts = datePart.split("-")
    return if (parts.size == 3) {
        "${parts[0]} 年 ${parts[1]} 月 ${parts[2]} 日"
    } else {
        datePart.ifBlank { "到期日" }
    }
}
