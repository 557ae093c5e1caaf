package com.obvovo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readUsername(username: MutableState<String>): String = username.value

private fun writeUsername(username: MutableState<String>, value: String) {
    username.value = value
}

private fun readPassword(password: MutableState<String>): String = password.value

private fun writePassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun readShowPassword(showPassword: MutableState<Boolean>): Boolean = showPassword.value

private fun writeShowPassword(showPassword: MutableState<Boolean>, value: Boolean) {
    showPassword.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readError(error: MutableState<String?>): String? = error.value

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readOrphanAccount(orphanAccount: MutableState<MyTimeApi.AuthData?>): MyTimeApi.AuthData? = orphanAccount.value

private fun writeOrphanAccount(orphanAccount: MutableState<MyTimeApi.AuthData?>, value: MyTimeApi.AuthData?) {
    orphanAccount.value = value
}

internal fun submitLogin(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    context: Context,
    onDone: () -> Unit,
    orphanAccount: MutableState<MyTimeApi.AuthData?>,
) {
    // Only the username is trimmed; the password goes to validation and login exactly as typed.
    val u = readUsername(username).trim()
    writeError(error, validate(u, readPassword(password)))
    // A validation message or a request already in flight stops here, so repeated taps never send
    // a second login.
    if (readError(error) != null || readLoading(loading)) return
    keyboard?.hide()
    writeLoading(loading, true)
    scope.launch {
        when (val r = MyTimeApi.login(u, readPassword(password))) {
            is MyTimeApi.Result.Ok -> {
                val userId = r.data.userId
                val check = checkLocalBinding(context, userId)
                if (check == LocalBindingCheck.Orphan) {
                    // Loading stays on while the pending account awaits a rebind decision
                    writeOrphanAccount(orphanAccount, r.data)
                    return@launch
                }
                if (check is LocalBindingCheck.Blocked) {
                    writeLoading(loading, false)
                    writeError(error, check.message)
                    return@launch
                }
                // Orphan and Blocked both return above, so only Allowed should reach this cast;
                // any other result would throw here.
                check as LocalBindingCheck.Allowed
                // Local data is bound to this user before the credentials are stored and
                // membership is refreshed.
                AuthStore.bindLocalData(context, userId)
                AuthStore.save(context, r.data.userId, r.data.username, r.data.token, r.data.membership)
                AuthStore.forceRefreshMembership(context, "login")
                writeLoading(loading, false)
                onDone()
            }
            is MyTimeApi.Result.Err -> {
                writeLoading(loading, false)
                writeError(error, friendlyAuthError(r))
            }
        }
    }
}

/**
 * Ends the orphan flow that submitLogin left with loading on; credentials are saved only if the
 * rebind succeeds.
 */
internal fun rebindLocalAccount(
    context: Context,
    pending: MyTimeApi.AuthData,
    onDone: () -> Unit,
    orphanAccount: MutableState<MyTimeApi.AuthData?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val ok = AuthStore.rebindLocalData(context, pending.userId)
    if (ok) {
        AuthStore.save(context, pending.userId, pending.username, pending.token, pending.membership)
        writeOrphanAccount(orphanAccount, null)
        writeLoading(loading, false)
        onDone()
    } else {
        // On failure the pending account is dropped and nothing is saved, so the user must log in
        // again to retry.
        writeOrphanAccount(orphanAccount, null)
        writeLoading(loading, false)
        writeError(error, "本机数据绑定失败，请重试")
    }
}
