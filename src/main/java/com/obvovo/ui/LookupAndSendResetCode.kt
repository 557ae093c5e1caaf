/*
 * Looks up the trimmed username, saves its email status, and asks for a reset code only when the
 * account has a bound email and the mail service is configured. A successful send moves stage to 1
 * and posts a notice. A failed call turns into an error message. Each branch that returns normally
 * clears busy.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.MyTimeApi

internal suspend fun lookupAndSendResetCode(
    username: MutableState<String>,
    emailConfigured: MutableState<Boolean>,
    maskedEmail: MutableState<String?>,
    error: MutableState<String?>,
    stage: MutableState<Int>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val lookup = MyTimeApi.forgotPasswordLookup(username.value.trim())
    when (lookup) {
        is MyTimeApi.Result.Ok -> {
            val data = lookup.data
            // These are stored before the bound check, so the UI keeps them even when the reset is
            // refused.
            emailConfigured.value = data.emailConfigured
            maskedEmail.value = data.maskedEmail
            // Unbound is checked before mail configuration, so an unbound account gets the unbound
            // message whatever the mail service state.
            if (!data.bound) {
                error.value = "该账号尚未绑定邮箱，暂时无法通过邮箱找回密码。"
                busy.value = false
                return
            }
            if (!data.emailConfigured) {
                error.value = "邮件服务暂未配置"
                busy.value = false
                return
            }
            when (val sent = MyTimeApi.sendPasswordResetCode(username.value.trim())) {
                is MyTimeApi.Result.Ok -> {
                    stage.value = 1
                    // The notice uses the masked email from the send response, not the one from
                    // the lookup.
                    notice.value = "验证码已发送到 ${sent.data.maskedEmail ?: "你的邮箱"}"
                }
                is MyTimeApi.Result.Err -> error.value =
                    ApiErrorCopy.text(sent)
            }
            // One reset here covers both send outcomes.
            busy.value = false
        }
        is MyTimeApi.Result.Err -> {
            error.value = ApiErrorCopy.text(lookup)
            busy.value = false
        }
    }
}
