/*
 * Renders the second step of a password reset: it shows where the code was sent, takes a six-digit
 * code and a new password entered twice, and offers submit and resend actions. All state lives in
 * MutableState holders passed in by the caller, so this class reads and writes shared state and
 * owns none of it. The busy flag disables the inputs and gates both actions, so only one request
 * runs at a time. Submit checks the input locally before it launches resetPasswordStep in the
 * given scope, and resend launches resendResetCodeStep without any local check.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ForgotPasswordScreenContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val maskedEmail: MutableState<String?>,
    private val code: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val newPwd: MutableState<String>,
    private val confirmPwd: MutableState<String>,
    private val username: MutableState<String>,
    private val stage: MutableState<Int>,
    private val notice: MutableState<String?>,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("验证并设置新密码", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(4.dp))
        // Falls back to a generic phrase when the lookup returned no masked email.
        Text(
            "验证码已发送到 ${maskedEmail.value ?: "你的邮箱"}",
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(14.dp))

        AuthField(
            label = "6 位验证码",
            value = code.value,
            onValueChange = remember {
                { value: String ->
                    if (value.length <= 6) {
                        // The length test runs on the raw text before digits are filtered, so an
                        // edit longer than 6 characters is dropped whole and the field keeps its
                        // old value, while "12a4" is kept as "124".
                        code.value = value.filter { it.isDigit() }
                        // Typing in any field clears the error left by the last failed check or
                        // request.
                        error.value = null
                    }
                }
            },
            true,
            enabled = !busy.value,
        )
        Spacer(Modifier.height(10.dp))

        AuthField(
            "新密码（至少 8 位）",
            newPwd.value,
            remember {
                { value: String ->
                    newPwd.value = value
                    error.value = null
                }
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(Modifier.height(10.dp))

        AuthField(
            "确认新密码",
            confirmPwd.value,
            remember {
                { value: String ->
                    confirmPwd.value = value
                    error.value = null
                }
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(Modifier.height(14.dp))
        // The button label changes while a request is in flight, alongside the disabled state.
        val primaryText = if (busy.value) {
            "提交中…"
        } else {
            "重设密码"
        }

        GoldenPillButton(
            text = primaryText,
            onClick = remember(scope, context) {
                {
                    // Checks busy again inside the handler so a repeated tap cannot start a second
                    // request.
                    if (!busy.value) {
                        // Only the first failing check is reported: code "12345" with password
                        // "abc" shows just the code message. Because input holds only digits
                        // capped at 6, the length here equals the digit count.
                        if (code.value.length != 6) {
                            error.value = "请输入 6 位验证码"
                        } else if (newPwd.value.length < 8) {
                            error.value = "新密码至少 8 位"
                        } else if (newPwd.value != confirmPwd.value) {
                            error.value = "两次输入的新密码不一致"
                        } else {
                            // Sets busy and clears the error before launching, so the UI locks at
                            // once and not after the coroutine starts.
                            busy.value = true
                            error.value = null
                            scope.launch {
                                resetPasswordStep(
                                    context = context,
                                    username = username,
                                    code = code,
                                    newPwd = newPwd,
                                    stage = stage,
                                    error = error,
                                    busy = busy,
                                )
                            }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        )
        Spacer(Modifier.height(6.dp))
        // Resend uses the same busy flag as submit, so the two actions cannot overlap.
        GoldenTextAction(
            "重新发送验证码",
            remember(scope) {
                {
                    // Resend needs no code or password, so it skips validation and keys its
                    // remember only on scope.
                    if (!busy.value) {
                        busy.value = true
                        error.value = null
                        scope.launch {
                            resendResetCodeStep(
                                username = username,
                                notice = notice,
                                error = error,
                                busy = busy,
                            )
                        }
                    }
                }
            },
        )
    }
}
