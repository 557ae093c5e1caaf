package com.obvovo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The registration screen's state read and write helpers, the submit flow with its
// local-binding handling, and a formatter for trial dates. Members declared elsewhere
// in this file that are used here:
//   private suspend fun checkLocalBinding(context: Context, newUserId: String): LocalBindingCheck
//   private fun friendlyAuthError(error: MyTimeApi.Result.Err): String

private fun readUsername(username: MutableState<String>): String {
    return username.value
}

private fun writeUsername(username: MutableState<String>, value: String) {
    username.value = value
}

private fun readPassword(password: MutableState<String>): String {
    return password.value
}

private fun writePassword(password: MutableState<String>, value: String) {
    password.value = value
}

private fun readConfirm(confirm: MutableState<String>): String {
    return confirm.value
}

private fun writeConfirm(confirm: MutableState<String>, value: String) {
    confirm.value = value
}

private fun readShowPassword(showPassword: MutableState<Boolean>): Boolean {
    return showPassword.value
}

private fun writeShowPassword(showPassword: MutableState<Boolean>, value: Boolean) {
    showPassword.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean {
    return loading.value
}

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readOrphanAccount(orphanAccount: MutableState<MyTimeApi.AuthData?>): MyTimeApi.AuthData? {
    return orphanAccount.value
}

private fun writeOrphanAccount(orphanAccount: MutableState<MyTimeApi.AuthData?>, value: MyTimeApi.AuthData?) {
    orphanAccount.value = value
}

private fun readTrialMembership(trialMembership: MutableState<MyTimeApi.Membership?>): MyTimeApi.Membership? {
    return trialMembership.value
}

private fun writeTrialMembership(trialMembership: MutableState<MyTimeApi.Membership?>, value: MyTimeApi.Membership?) {
    trialMembership.value = value
}

private fun finishRegistration(
    context: Context,
    onDone: () -> Unit,
    loading: MutableState<Boolean>,
    trialMembership: MutableState<MyTimeApi.Membership?>,
    data: MyTimeApi.AuthData,
) {
    writeLoading(loading, false)
    // When this returns true, the membership is kept in state for the trial screen and onDone is
    // not called. Otherwise the flow finishes at once.
    if (AuthStore.consumeNewTrialFeedback(context, data.userId, data.membership)) {
        writeTrialMembership(trialMembership, data.membership)
    } else {
        onDone()
    }
}

internal fun registerSubmit(
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    username: MutableState<String>,
    password: MutableState<String>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    context: Context,
    orphanAccount: MutableState<MyTimeApi.AuthData?>,
    onDone: () -> Unit,
    trialMembership: MutableState<MyTimeApi.Membership?>,
) {
    val name = readUsername(username).trim()
    writeError(
        error,
        when {
            // The length check applies to the trimmed name, which is also what gets sent.
            // isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
            name.length !in 3..24 || !name.all { it.isLetterOrDigit() || it == '_' } ->
                "账号需要 3-24 位字母、数字或下划线"

            // The password is not trimmed, so leading or trailing spaces count toward the 8
            // characters.
            readPassword(password).length < 8 -> "密码至少 8 位"
            readPassword(password) != readConfirm(confirm) -> "两次输入的密码不一致"
            else -> null
        },
    )
    // The validation message is written before this guard, so a tap during a request still
    // refreshes the error. While loading is true, a second tap never starts a second registration.
    if (readError(error) != null || readLoading(loading)) return
    keyboard?.hide()
    writeLoading(loading, true)
    scope.launch {
        when (val r = MyTimeApi.register(name, readPassword(password))) {
            is MyTimeApi.Result.Ok -> {
                when (val binding = checkLocalBinding(context, r.data.userId)) {
                    // Loading stays true here. It is cleared only once rebindOrphanData finishes
                    // with the stored account, so the form stays locked while the orphan choice is
                    // pending.
                    LocalBindingCheck.Orphan -> {
                        writeOrphanAccount(orphanAccount, r.data)
                    }
                    is LocalBindingCheck.Blocked -> {
                        writeLoading(loading, false)
                        writeError(error, binding.message)
                    }
                    LocalBindingCheck.Allowed -> {
                    // Local data is bound to the new user before the credentials are saved and
                    // before the membership refresh.
                    AuthStore.bindLocalData(context, r.data.userId)
                    AuthStore.save(
                        context,
                        r.data.userId,
                        r.data.username,
                        r.data.token,
                        r.data.membership,
                    )
                    AuthStore.forceRefreshMembership(context, "register")
                    finishRegistration(context, onDone, loading, trialMembership, r.data)
                    }
                }
            }
            is MyTimeApi.Result.Err -> {
                writeLoading(loading, false)
                writeError(error, friendlyAuthError(r))
            }
        }
    }
}

internal fun rebindOrphanData(
    context: Context,
    pending: MyTimeApi.AuthData,
    orphanAccount: MutableState<MyTimeApi.AuthData?>,
    onDone: () -> Unit,
    loading: MutableState<Boolean>,
    trialMembership: MutableState<MyTimeApi.Membership?>,
    error: MutableState<String?>,
) {
    if (AuthStore.rebindLocalData(context, pending.userId)) {
        AuthStore.save(context, pending.userId, pending.username, pending.token, pending.membership)
        writeOrphanAccount(orphanAccount, null)
        finishRegistration(context, onDone, loading, trialMembership, pending)
    } else {
        // The orphan account is cleared on both outcomes, so the pending credentials are never
        // saved after a failed rebind.
        writeOrphanAccount(orphanAccount, null)
        writeLoading(loading, false)
        writeError(error, "本机数据绑定失败，请重试")
    }
}

private fun formatTrialDate(iso: String?): String {
    // Instant.parse needs an ISO-8601 instant ending in a zone such as Z. Null or unparsable input
    // falls back to the first 10 characters, or "-" for null. The day shown follows the device
    // time zone.
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy年M月d日")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrElse { iso?.take(10) ?: "-" }
}
