package com.obvovo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.profile.UserProfileStore
import kotlinx.coroutines.launch

/**
 * Account screen for the signed-in user. Email binding and password change share one busy flag, so
 * only one request runs at a time and every submit button is disabled while it does.
 */
@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth by AuthStore.state(context.applicationContext).collectAsState()
    val loggedIn = auth.loggedIn

    // emailConfigured starts true, so the bind action shows until a response reports that mail is
    // unavailable.
    var emailBound by remember { mutableStateOf(false) }
    var maskedEmail by remember { mutableStateOf<String?>(null) }
    var emailConfigured by remember { mutableStateOf(true) }
    var loaded by remember { mutableStateOf(false) }

    var bindOpen by remember { mutableStateOf(false) }
    var emailInput by remember { mutableStateOf("") }
    var bindCode by remember { mutableStateOf("") }
    // 0 means no code has been sent yet; 1 means a code was sent and the code field replaces the
    // send button.
    var bindStage by remember { mutableStateOf(0) }

    var busy by remember { mutableStateOf(false) }
    // One shared message slot: each result overwrites the previous one, whichever section produced
    // it.
    var message by remember { mutableStateOf<String?>(null) }
    var messageIsError by remember { mutableStateOf(false) }

    var pwdOpen by remember { mutableStateOf(false) }
    var currentPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var confirmPwd by remember { mutableStateOf("") }

    var signOutOpen by remember { mutableStateOf(false) }

    // With no token this only marks the screen loaded and makes no request, so the guest view
    // keeps its defaults.
    fun refresh() {
        val token = AuthStore.token() ?: run {
            loaded = true
            return
        }
        scope.launch {
            when (val r = MyTimeApi.profile(token)) {
                is MyTimeApi.Result.Ok -> {
                    emailBound = r.data.emailBound
                    maskedEmail = r.data.maskedEmail
                    emailConfigured = r.data.emailConfigured
                    // Each successful profile load also stores the server nickname locally.
                    UserProfileStore.saveNickname(context, r.data.nickname)
                }
                is MyTimeApi.Result.Err -> {
                    message = ApiErrorCopy.text(r)
                    messageIsError = true
                }
            }
            // Set after both Ok and Err, so loading always ends once the request returns.
            loaded = true
        }
    }

    fun notify(text: String, isError: Boolean = false) {
        message = text
        messageIsError = isError
    }

    // Runs once when the screen enters composition. refresh() starts its own coroutine, so the
    // profile request and this mail check run at the same time. Both write emailConfigured, and
    // the one that finishes last wins. An Err here leaves the current value unchanged.
    LaunchedEffect(Unit) {
        refresh()
        when (val r = MyTimeApi.emailConfigured()) {
            is MyTimeApi.Result.Ok -> emailConfigured = r.data
            is MyTimeApi.Result.Err -> Unit
        }
    }

    MyTimePage(background = MyTimeColors.pageBackground) {
        GoldenTextAction("‹ 返回", onBack)
        Spacer(Modifier.height(4.dp))
        ScreenHeader("账号与安全", "登录方式、邮箱与密码。")
        Spacer(Modifier.height(18.dp))

        GoldenCard {
            Column(Modifier.padding(18.dp)) {
                SectionTitle("登录账号")
                Spacer(Modifier.height(10.dp))
                val loginText = when {
                    !loggedIn -> "游客模式（未登录）"
                    // An email takes precedence over a nickname. orEmpty() only satisfies the
                    // non-null parameter; the blank check above already passed.
                    !auth.email.isNullOrBlank() -> "邮箱账号：${maskedEmailOf(auth.email.orEmpty())}"
                    !auth.nickname.isNullOrBlank() -> "用户名账号：${auth.nickname}"
                    else -> "账号"
                }
                SecurityRow("当前方式", loginText)
                // A null hasPassword counts as not set.
                SecurityRow(
                    "密码状态",
                    if (auth.hasPassword == true) "已设置密码" else "未设置密码（建议仅用于本机）",
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        GoldenCard {
            Column(Modifier.padding(18.dp)) {
                SectionTitle("邮箱绑定")
                Spacer(Modifier.height(8.dp))
                Text(
                    if (emailBound) {
                        "已绑定：${maskedEmail ?: "你的邮箱"}"
                    } else {
                        "未绑定邮箱。绑定后可用于重置密码。"
                    },
                    style = MyTimeText.cardBody,
                    color = MyTimeColors.textSecondary,
                )
                Spacer(Modifier.height(10.dp))
                when {
                    !loggedIn -> Text(
                        "登录后可绑定邮箱。",
                        style = MyTimeText.caption.copy(fontSize = 14.sp),
                        color = MyTimeColors.textMuted,
                    )
                    !emailConfigured -> Text(
                        "服务器未配置邮件服务，邮箱验证码不可用。",
                        style = MyTimeText.caption.copy(fontSize = 14.sp),
                        color = MyTimeColors.textMuted,
                    )
                    else -> {
                        GoldenTextAction(
                            if (emailBound) "更换邮箱" else "绑定邮箱",
                            onClick = {
                                bindOpen = !bindOpen
                                bindStage = 0
                                bindCode = ""
                            },
                        )
                    }
                }
                // loggedIn and emailConfigured are checked again, so the form hides if either
                // changes while bindOpen is still true.
                if (bindOpen && loggedIn && emailConfigured) {
                    Spacer(Modifier.height(10.dp))
                    AuthTextField(
                        value = emailInput,
                        onValueChange = { emailInput = it.trim() },
                        label = "邮箱",
                        imeAction = ImeAction.Next,
                    )
                    Spacer(Modifier.height(10.dp))
                    if (bindStage == 0) {
                        HairlinePrimaryButton(
                            text = if (busy) "发送中…" else "发送验证码",
                            enabled = !busy,
                            onClick = {
                                val token = AuthStore.token() ?: return@HairlinePrimaryButton
                                busy = true
                                scope.launch {
                                    when (val r = MyTimeApi.emailSendCode(token, emailInput)) {
                                        is MyTimeApi.Result.Ok -> {
                                            // Ok(false) means the server has no mail service; the
                                            // stage stays at 0 so the user cannot reach the code
                                            // field.
                                            if (r.data) {
                                                bindStage = 1
                                                notify("验证码已发送，请查收邮箱。")
                                            } else {
                                                notify("邮箱服务未配置。", true)
                                            }
                                        }
                                        is MyTimeApi.Result.Err -> notify(ApiErrorCopy.text(r), true)
                                    }
                                    busy = false
                                }
                            },
                        )
                    } else {
                        AuthTextField(
                            value = bindCode,
                            onValueChange = { bindCode = it.filter { c -> c.isDigit() }.take(6) },
                            label = "验证码",
                            keyboardType = KeyboardType.Number,
                            isPassword = false,
                            imeAction = ImeAction.Done,
                        )
                        Spacer(Modifier.height(12.dp))
                        HairlinePrimaryButton(
                            text = if (busy) "绑定中…" else "验证并绑定",
                            enabled = !busy && bindCode.length == 6,
                            onClick = {
                                val token = AuthStore.token() ?: return@HairlinePrimaryButton
                                busy = true
                                scope.launch {
                                    when (
                                        val r = MyTimeApi.emailConfirm(
                                            token = token,
                                            email = emailInput,
                                            code = bindCode,
                                        )
                                    ) {
                                        is MyTimeApi.Result.Ok -> {
                                            notify("邮箱已更新。")
                                            emailBound = true
                                            // The shown address is masked locally from the input
                                            // rather than reloaded from the profile.
                                            maskedEmail = maskedEmailOf(emailInput)
                                            bindOpen = false
                                            bindCode = ""
                                            bindStage = 0
                                        }
                                        is MyTimeApi.Result.Err -> notify(ApiErrorCopy.text(r), true)
                                    }
                                    busy = false
                                }
                            },
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        GoldenCard {
            Column(Modifier.padding(18.dp)) {
                SectionTitle("修改密码")
                Spacer(Modifier.height(8.dp))
                Text(
                    "普通登录（用户名或邮箱）可修改密码。",
                    style = MyTimeText.cardBody,
                    color = MyTimeColors.textSecondary,
                )
                Spacer(Modifier.height(10.dp))
                if (!loggedIn) {
                    Text(
                        "当前为游客模式，无法修改密码。",
                        style = MyTimeText.caption.copy(fontSize = 14.sp),
                        color = MyTimeColors.textMuted,
                    )
                } else {
                    GoldenTextAction(
                        if (pwdOpen) "收起" else "修改密码",
                        onClick = { pwdOpen = !pwdOpen },
                    )
                }
                if (pwdOpen && loggedIn) {
                    Spacer(Modifier.height(10.dp))
                    // The three password fields are cleared only on success, so a failed attempt
                    // can be retried without retyping.
                    AuthTextField(currentPwd, { currentPwd = it }, "当前密码", isPassword = true)
                    Spacer(Modifier.height(8.dp))
                    AuthTextField(newPwd, { newPwd = it }, "新密码", isPassword = true)
                    Spacer(Modifier.height(8.dp))
                    AuthTextField(
                        confirmPwd,
                        { confirmPwd = it },
                        "重复新密码",
                        isPassword = true,
                        imeAction = ImeAction.Done,
                    )
                    Spacer(Modifier.height(12.dp))
                    HairlinePrimaryButton(
                        text = if (busy) "提交中…" else "确认修改",
                        enabled = !busy,
                        onClick = {
                            val token = AuthStore.token() ?: return@HairlinePrimaryButton
                            if (newPwd != confirmPwd) {
                                notify("两次输入的新密码不一致。", true)
                                return@HairlinePrimaryButton
                            }
                            busy = true
                            scope.launch {
                                when (
                                    val r = MyTimeApi.changePassword(
                                        token = token,
                                        currentPassword = currentPwd,
                                        newPassword = newPwd,
                                    )
                                ) {
                                    is MyTimeApi.Result.Ok -> {
                                        notify("密码已更新。")
                                        pwdOpen = false
                                        currentPwd = ""
                                        newPwd = ""
                                        confirmPwd = ""
                                    }
                                    is MyTimeApi.Result.Err -> notify(ApiErrorCopy.text(r), true)
                                }
                                busy = false
                            }
                        },
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        GoldenCard {
            Column(Modifier.padding(18.dp)) {
                SectionTitle("退出登录")
                Spacer(Modifier.height(8.dp))
                Text(
                    "退出后将清除本地登录状态。本机时间记录不会删除。",
                    style = MyTimeText.cardBody,
                    color = MyTimeColors.textSecondary,
                )
                Spacer(Modifier.height(12.dp))
                GoldenTextAction(
                    "退出登录",
                    color = MyTimeColors.negative,
                    onClick = { signOutOpen = true },
                )
            }

            if (signOutOpen) {
                ConfirmDialog(
                    title = "退出登录？",
                    body = "将退出当前登录状态。云备份入口会暂时关闭，直到你再次登录。",
                    confirmText = "退出登录",
                    dangerousConfirm = true,
                    onDismiss = { signOutOpen = false },
                    onConfirm = {
                        signOutOpen = false
                        scope.launch {
                            AuthStore.logout(context)
                            onLoggedOut()
                        }
                    },
                )
            }
        }

        message?.let {
            Spacer(Modifier.height(14.dp))
            Text(
                it,
                style = MyTimeText.caption.copy(fontSize = 14.sp),
                color = if (messageIsError) MyTimeColors.negative else MyTimeColors.positive,
            )
        }

        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun SecurityRow(label: String, value: String) {
    // The fixed 84dp label width lines up the values in a column. Top alignment keeps a wrapped
    // value level with its label's first line.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.width(84.dp),
            style = MyTimeText.cardBody,
        )
        Text(
            value,
            style = MyTimeText.cardBody,
            color = MyTimeColors.textSecondary,
        )
    }
}

fun maskedEmailOf(raw: String): String {
    val email = raw.trim().lowercase()
    val at = email.indexOf('@')
    // -1 means there is no '@', and 0 means the string starts with '@'. In both cases there is
    // nothing before the domain, so a generic phrase is returned.
    if (at <= 0) {
        return "你的邮箱"
    }
    return "${email.first()}***${email.substring(at)}"
}

/**
 * A three-step reset flow. The state is held here as MutableState objects and passed to the cards,
 * which read and write them directly. The cards also advance stage.
 */
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val stage = remember { mutableStateOf(0) }
    val maskedEmail = remember { mutableStateOf<String?>(null) }
    val emailConfigured = remember { mutableStateOf(true) }
    val code = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }

    MyTimePage(background = MyTimeColors.pageBackgroundPlain) {
        GoldenTextAction("‹ 返回", onBack)
        Spacer(Modifier.height(4.dp))
        ScreenHeader("找回密码", "通过已绑定的邮箱重设密码。")
        Spacer(Modifier.height(18.dp))

        // 1 is the code-and-new-password step and 2 is the done screen. Any other value, including
        // the initial 0, shows the request card.
        when (stage.value) {
            1 -> GoldenCard {
                ResetCodeCard(
                    scope = scope,
                    context = context,
                    maskedEmail = maskedEmail,
                    code = code,
                    error = error,
                    busy = busy,
                    newPwd = newPwd,
                    confirmPwd = confirmPwd,
                    username = username,
                    stage = stage,
                    notice = notice,
                )
            }
            2 -> GoldenCard { ResetDoneCard(onBack = onBack) }
            else -> GoldenCard {
                ResetRequestCard(
                    scope = scope,
                    username = username,
                    error = error,
                    busy = busy,
                    notice = notice,
                    emailConfigured = emailConfigured,
                    maskedEmail = maskedEmail,
                    stage = stage,
                )
            }
        }

        // error and notice are separate slots, so both can show at once. They are cleared only
        // when the cards reset them.
        error.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, style = MyTimeText.caption.copy(fontSize = 14.sp), color = MyTimeColors.negative)
        }
        notice.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, style = MyTimeText.caption.copy(fontSize = 14.sp), color = MyTimeColors.positive)
        }

        Spacer(Modifier.height(60.dp))
    }
}
