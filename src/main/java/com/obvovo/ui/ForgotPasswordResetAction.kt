/*
 * Resets the password with the trimmed username, the code and the new password, then updates the
 * caller's Compose state. Success moves stage to 2 and clears AuthStore for this context, and
 * failure sets error text.
 */
package com.obvovo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

internal suspend fun resetPasswordStep(
    context: Context,
    username: MutableState<String>,
    code: MutableState<String>,
    newPwd: MutableState<String>,
    stage: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Only the username is trimmed, so the code and new password are sent exactly as typed.
    val r = MyTimeApi.resetPassword(username.value.trim(), code.value, newPwd.value)
    when (r) {
        is MyTimeApi.Result.Ok -> {
            stage.value = 2
            AuthStore.clear(context)
        }
        is MyTimeApi.Result.Err -> {
            error.value = ApiErrorCopy.text(r)
        }
    }
    // Set after either branch, so busy ends false whether the reset worked or not.
    busy.value = false
}
