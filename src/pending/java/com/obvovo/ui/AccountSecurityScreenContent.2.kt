package com.obvovo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * All state is hoisted to the caller, so the parent decides when the form and its fields are
 * reset.
 */
@Composable
fun ColumnScope.AccountSecurityScreenContent(
    loggedIn: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    pwdOpen: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    currentPwd: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    newPwd: androidx.compose.runtime.MutableState<String>,
    confirmPwd: androidx.compose.runtime.MutableState<String>,
    messageIsError: androidx.compose.runtime.MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("修改密码", style = MyTimeText.cardTitle)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "修改后其他设备需要重新登录",
                style = MyTimeText.caption,
            )
        }
        if (loggedIn) {
            GoldenPillButton(
                text = if (pwdOpen.value) "收起" else "修改",
                onClick = {
                    pwdOpen.value = !pwdOpen.value
                    message.value = null
                },
                modifier = Modifier.height(38.dp),
            )
        }
    }

    // Requires both flags, so a logout hides the form even though pwdOpen keeps its value.
    if (pwdOpen.value && loggedIn) {
        Spacer(modifier = Modifier.height(14.dp))
        AuthField(
            "当前密码",
            currentPwd.value,
            {
                currentPwd.value = it
                // Any edit clears the message so an earlier error does not describe new input.
                message.value = null
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(modifier = Modifier.height(10.dp))
        AuthField(
            "新密码（至少 8 位）",
            newPwd.value,
            {
                newPwd.value = it
                message.value = null
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(modifier = Modifier.height(10.dp))
        AuthField(
            "确认新密码",
            confirmPwd.value,
            {
                confirmPwd.value = it
                message.value = null
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(modifier = Modifier.height(12.dp))
        GoldenPillButton(
            text = if (busy.value) "提交中…" else "保存新密码",
            onClick = {
                if (busy.value) return@GoldenPillButton
                if (currentPwd.value.isEmpty()) {
                    notify(message, messageIsError, "请输入当前密码", true)
                } else if (newPwd.value.length < 8) {
                    notify(message, messageIsError, "新密码至少 8 位", true)
                } else if (newPwd.value != confirmPwd.value) {
                    notify(message, messageIsError, "两次输入的新密码不一致", true)
                } else if (newPwd.value == currentPwd.value) {
                    notify(message, messageIsError, "新密码不能和当前密码相同", true)
                } else {
                    // Set before launching so a second tap returns early; the fields are also
                    // disabled, so the values read in the coroutine stay unchanged.
                    busy.value = true
                    message.value = null
                    scope.launch {
                        when (val r = PhoneAuthRepository.changePassword(
                            currentPwd.value,
                            newPwd.value
                        )) {
                            is PhoneAuthRepository.ChangePasswordResult.Success -> {
                                notify(message, messageIsError, "密码已修改", isError = false)
                                // Inputs are cleared only on success; on failure they are kept for
                                // a retry.
                                currentPwd.value = ""
                                newPwd.value = ""
                                confirmPwd.value = ""
                                pwdOpen.value = false
                            }
                            is PhoneAuthRepository.ChangePasswordResult.Failure -> {
                                notify(message, messageIsError, r.message, isError = true)
                            }
                        }
                        // Runs after either result and re-enables the fields and the button.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
