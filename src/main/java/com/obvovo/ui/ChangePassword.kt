/*
 * Sends a password change with the stored login token and the current and new passwords, then
 * shows the result through the caller's Compose state. On success it clears all three password
 * fields and closes the dialog. On error it shows the API error text.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

internal suspend fun changePassword(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    currentPwd: MutableState<String>,
    newPwd: MutableState<String>,
    confirmPwd: MutableState<String>,
    pwdOpen: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    val token = AuthStore.token()
    // Without a token, no request is sent. busy is released here because the early return skips
    // the reset at the end.
    if (token == null) {
        notify(message, messageIsError, "请先登录", isError = true)
        busy.value = false
        return@changePassword
    }
    when (val r = MyTimeApi.changePassword(token, currentPwd.value, newPwd.value)) {
        is MyTimeApi.Result.Ok -> {
            currentPwd.value = ""
            newPwd.value = ""
            confirmPwd.value = ""
            pwdOpen.value = false
            notify(message, messageIsError, "密码已更新")
        }
        is MyTimeApi.Result.Err -> notify(message, messageIsError, ApiErrorCopy.text(r), isError = true)
    }
    busy.value = false
}
