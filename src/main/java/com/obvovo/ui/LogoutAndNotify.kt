/*
 * Logs the user out on the server and the device, resets both logout flags, then hands control to
 * the caller.
 */
package com.obvovo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

internal suspend fun logoutAndNotify(
    context: Context,
    onLoggedOut: () -> Unit,
    loggingOut: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
) {
    // A missing token skips only the server call.
    AuthStore.token()?.let { MyTimeApi.logout(it) }
    AuthStore.clear(context)
    loggingOut.value = false
    confirmLogout.value = false
    onLoggedOut()
}
