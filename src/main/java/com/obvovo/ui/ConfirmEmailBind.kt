/*
 * Finishes email binding by sending the trimmed email and the entered code with the login token.
 * On success it stores the returned bound flag and masked email in caller state and through
 * AuthStore.saveEmail. It then closes the bind dialog and clears both inputs. busy is released on
 * every return path.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

internal suspend fun confirmEmailBind(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    emailInput: MutableState<String>,
    bindCode: MutableState<String>,
    emailBound: MutableState<Boolean>,
    maskedEmail: MutableState<String?>,
    bindOpen: MutableState<Boolean>,
    bindStage: MutableState<Int>,
    busy: MutableState<Boolean>,
) {
    val token = AuthStore.token()
    if (token == null) {
        notify(message, messageIsError, "请先登录", isError = true)
        busy.value = false
        return@confirmEmailBind
    }
    when (val r = MyTimeApi.confirmEmailBind(token, emailInput.value.trim(), bindCode.value)) {
        is MyTimeApi.Result.Ok -> {
            emailBound.value = r.data.emailBound
            maskedEmail.value = r.data.maskedEmail
            AuthStore.saveEmail(r.data.maskedEmail)
            bindOpen.value = false
            // Returning to 0 undoes the 1 that requestEmailBindCode sets after a code is sent.
            bindStage.value = 0
            emailInput.value = ""
            bindCode.value = ""
            notify(message, messageIsError, "邮箱绑定成功")
        }
        is MyTimeApi.Result.Err -> notify(message, messageIsError, ApiErrorCopy.text(r), isError = true)
    }
    busy.value = false
}
