/*
 * Renders the first step of password recovery: an account field and a next button that starts a
 * lookup and reset-code send on the caller's coroutine scope. Every piece of state is a
 * MutableState owned by the caller. The lookup receives these states and can write its results
 * back, so the caller's screen recomposes from them.
 */
package com.obvovo.ui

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

import com.obvovo.net.ApiConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForgotPasswordColumnContent(
    private val scope: CoroutineScope,
    private val username: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val emailConfigured: MutableState<Boolean>,
    private val maskedEmail: MutableState<String?>,
    private val stage: MutableState<Int>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Any edit clears the previous error, and the field locks while a lookup is busy.
        AuthField(
            label = "账号",
            value = username.value,
            onValueChange = {
                username.value = it
                error.value = null
            },
            true,
            enabled = !busy.value,
        )
        Spacer(Modifier.height(14.dp))
        val buttonText = if (busy.value) "查询中…" else "下一步"
        // remember keyed on scope keeps one lambda instance, and it reads the states at click
        // time, so it always sees current values.
        val onNext = remember(scope) {
            {
                // busy is set synchronously before the launch, so a second tap before the
                // coroutine runs is ignored.
                if (!busy.value) {
                    busy.value = true
                    error.value = null
                    notice.value = null
                    scope.launch {
                        lookupAndSendResetCode(
                            username = username,
                            emailConfigured = emailConfigured,
                            maskedEmail = maskedEmail,
                            error = error,
                            stage = stage,
                            notice = notice,
                            busy = busy,
                        )
                    }
                }
                Unit
            }
        }
        // The button is enabled only when idle and the trimmed account has at least 3 characters;
        // for example " ab " trims to 2 and stays disabled.
        GoldenPillButton(
            text = buttonText,
            onClick = onNext,
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && username.value.trim().length >= 3,
        )
        // The service-unavailable warning takes precedence, so the email notice shows only when
        // the API is configured.
        if (!ApiConfig.configured()) {
            Spacer(Modifier.height(8.dp))
            Text("账号服务暂时不可用，请稍后重试。", color = MyTimeColors.warning, style = MyTimeText.caption)
        } else if (!emailConfigured.value) {
            Spacer(Modifier.height(8.dp))
            Text("邮件服务暂未配置", color = MyTimeColors.warning, style = MyTimeText.caption)
        }
    }
}
