/*
 * Clears the nickname on the device first, then asks the server to clear it and applies the reply.
 * The saving flag is lowered on every path.
 */
package com.obvovo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.profile.UserProfileStore

internal suspend fun saveNicknameAndReset(
    context: Context,
    nickname: MutableState<String?>,
    draft: MutableState<String>,
    message: MutableState<String?>,
    nicknameDialog: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    UserProfileStore.saveNickname(context, null)
    nickname.value = null
    draft.value = ""
    // With no token, the dialog closes and the nickname is cleared only on the device.
    val t = AuthStore.token() ?: run {
        nicknameDialog.value = false
        saving.value = false
        return
    }
    when (val r = MyTimeApi.updateNickname(t, null)) {
        is MyTimeApi.Result.Ok -> {
            nickname.value = r.data.nickname
            draft.value = r.data.nickname.orEmpty()
            message.value = null
            nicknameDialog.value = false
        }
        is MyTimeApi.Result.Err -> {
            // On error the dialog stays open and shows the message. The local clearing done above
            // is not undone.
            message.value = ApiErrorCopy.text(r)
        }
    }
    saving.value = false
}
