/*
 * Asks the server to send a bind code to the trimmed email, using the login token. On success it
 * moves bindStage to 1 so the caller can collect the code. On error it shows the API error text.
 * busy is released on every path.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

internal suspend fun requestEmailBindCode(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    emailInput: MutableState<String>,
    bindStage: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val token = AuthStore.token()
    if (token == null) {
        notify(message, messageIsError, "请先登录", isError = true)
        busy.value = false
        return@requestEmailBindCode
    }
    when (val r = MyTimeApi.requestEmailBindCode(token, emailInput.value.trim())) {
        is MyTimeApi.Result.Ok -> {
            bindStage.value = 1
            // maskedEmail may be null, and the elvis then falls back to generic wording.
            notify(message, messageIsError, "验证码已发送到 ${r.data.maskedEmail ?: "你的邮箱"}")
        }
        is MyTimeApi.Result.Err -> notify(message, messageIsError, ApiErrorCopy.text(r), isError = true)
    }
    busy.value = false
}
