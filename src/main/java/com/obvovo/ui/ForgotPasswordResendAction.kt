/*
 * Asks the server to send a fresh password reset code for the trimmed username, then writes the
 * outcome into the caller's Compose state.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState

import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.MyTimeApi

internal suspend fun resendResetCodeStep(
    username: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val r = MyTimeApi.sendPasswordResetCode(username.value.trim())
    when (r) {
        is MyTimeApi.Result.Ok -> {
            notice.value = "验证码已重新发送"
        }
        is MyTimeApi.Result.Err -> {
            error.value = ApiErrorCopy.text(r)
        }
    }
    // Reached after either result, so busy drops on success and failure alike.
    busy.value = false
}
