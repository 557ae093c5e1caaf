/*
 * Runs the login and registration submit flows for Compose screens. Each flow validates input held
 * in MutableState fields, calls MyTimeApi on the given scope, and then checks whether this
 * device's local data is already bound to another account before saving credentials through
 * AuthStore. In the orphan case, the pending AuthData is parked in orphanAccount so that
 * OrphanBindingDialog can ask the user. rebindLocalAccount or rebindOrphanData then finishes the
 * flow. The loading flag blocks double submits and stays true while that decision is pending, so
 * the rebind functions are what clear it.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Returns Allowed when no user is bound or the same user is bound. Otherwise it asks the server
 * about the bound account: only an ACCOUNT_NOT_FOUND answer yields Orphan, and any other answer or
 * a failed request yields Blocked with a message to show.
 */
internal suspend fun checkLocalBinding(context: Context, newUserId: String): LocalBindingCheck {
    val bound = AuthStore.boundUserId(context) ?: return LocalBindingCheck.Allowed
    if (bound == newUserId) return LocalBindingCheck.Allowed
    return when (val status = MyTimeApi.accountStatus(bound)) {
        is MyTimeApi.Result.Ok -> if (status.data == MyTimeApi.AccountStatus.ACCOUNT_NOT_FOUND) {
            LocalBindingCheck.Orphan
        } else {
            LocalBindingCheck.Blocked("此设备上的旧账号仍存在，不能直接切换账号")
        }
        is MyTimeApi.Result.Err -> LocalBindingCheck.Blocked("无法确认原账号状态：${status.message}")
    }
}

@Composable
internal fun OrphanBindingDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    // Dismissing the dialog from outside counts as cancel.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onConfirm) { Text("继续迁移") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("取消") } },
        title = { Text("确认本机状态迁移") },
        text = { Text("以下本机状态将清空并迁移到新账号：测试历史、复测排期、检测历史缓存。结果中会显示 old_snapshot_archived / local_state_reset_confirmed。") },
    )
}

/**
 * These are thin accessors over the shared MutableState fields; each write triggers recomposition
 * of any composable reading that state.
 */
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
    // Only the username is trimmed; the password is sent exactly as typed.
    val u = readUsername(username).trim()
    // The error is written before the loading check, so a second tap during a request still
    // refreshes the error text but launches nothing.
    writeError(error, validate(u, readPassword(password)))
    if (readError(error) != null || readLoading(loading)) return
    keyboard?.hide()
    // This is set before launching, so repeated calls stop at the guard above until some branch
    // resets it.
    writeLoading(loading, true)
    scope.launch {
        when (val r = MyTimeApi.login(u, readPassword(password))) {
            is MyTimeApi.Result.Ok -> {
                val userId = r.data.userId
                val check = checkLocalBinding(context, userId)
                // Credentials are not saved yet; they live only in orphanAccount until
                // rebindLocalAccount runs.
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
                // Local data is bound to the user before the credentials are saved, and the
                // membership refresh runs last, tagged "login".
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
 * Completes a login parked in the orphan state after the user confirms. On a successful rebind,
 * the pending credentials are saved and onDone runs. Either way, orphanAccount and loading are
 * cleared so the dialog closes and the form is usable again; on failure, an error is shown
 * instead.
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
        writeOrphanAccount(orphanAccount, null)
        writeLoading(loading, false)
        writeError(error, "本机数据绑定失败，请重试")
    }
}

// The registration screen's state read and write helpers, the submit flow with its
// local-binding handling, and a formatter for trial dates.

private fun readConfirm(confirm: MutableState<String>): String {
    return confirm.value
}

private fun writeConfirm(confirm: MutableState<String>, value: String) {
    confirm.value = value
}

private fun readTrialMembership(trialMembership: MutableState<MyTimeApi.Membership?>): MyTimeApi.Membership? {
    return trialMembership.value
}

private fun writeTrialMembership(trialMembership: MutableState<MyTimeApi.Membership?>, value: MyTimeApi.Membership?) {
    trialMembership.value = value
}

/**
 * Loading is cleared first. If AuthStore reports a new trial to announce for this user, the
 * membership goes into trialMembership and onDone is not called here; otherwise onDone runs at
 * once.
 */
private fun finishRegistration(
    context: Context,
    onDone: () -> Unit,
    loading: MutableState<Boolean>,
    trialMembership: MutableState<MyTimeApi.Membership?>,
    data: MyTimeApi.AuthData,
) {
    writeLoading(loading, false)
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
            // Rules are checked in order and only the first failure is reported. For example, "ab"
            // fails on length while "user_01" passes; isLetterOrDigit also accepts non-Latin
            // letters.
            name.length !in 3..24 || !name.all { it.isLetterOrDigit() || it == '_' } ->
                "账号需要 3-24 位字母、数字或下划线"

            readPassword(password).length < 8 -> "密码至少 8 位"
            readPassword(password) != readConfirm(confirm) -> "两次输入的密码不一致"
            else -> null
        },
    )
    if (readError(error) != null || readLoading(loading)) return
    keyboard?.hide()
    writeLoading(loading, true)
    scope.launch {
        when (val r = MyTimeApi.register(name, readPassword(password))) {
            is MyTimeApi.Result.Ok -> {
                when (val binding = checkLocalBinding(context, r.data.userId)) {
                    LocalBindingCheck.Orphan -> {
                        // Loading stays on, as in login, until rebindOrphanData resolves the
                        // pending account.
                        writeOrphanAccount(orphanAccount, r.data)
                    }
                    is LocalBindingCheck.Blocked -> {
                        writeLoading(loading, false)
                        writeError(error, binding.message)
                    }
                    LocalBindingCheck.Allowed -> {
                    // This uses the same bind, save and refresh order as login, tagged "register",
                    // and then finishRegistration decides whether onDone runs.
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

/**
 * This is the registration counterpart of rebindLocalAccount. After a successful rebind and save,
 * it goes through finishRegistration, so a new trial can still be surfaced before onDone.
 */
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
        writeOrphanAccount(orphanAccount, null)
        writeLoading(loading, false)
        writeError(error, "本机数据绑定失败，请重试")
    }
}

/**
 * Renders an ISO instant in the device's time zone. A null or unparsable value makes Instant.parse
 * throw; the fallback is then the first 10 characters of the raw string, or "-" when it is null.
 */
private fun formatTrialDate(iso: String?): String {
    return runCatching {
        DateTimeFormatter.ofPattern("yyyy年M月d日")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrElse { iso?.take(10) ?: "-" }
}
