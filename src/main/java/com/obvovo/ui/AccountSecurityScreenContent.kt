/*
 * Renders two cards of an account-security page inside a caller's Column: e-mail binding and
 * password change, plus a helper that fills the shared message slot. All UI state is a
 * MutableState owned by the caller and passed in, so the composables hold no state of their own
 * and redraw when the caller's values change. A submit click first sets busy and clears message,
 * then launches a suspend call (requestEmailBindCode, confirmEmailBind or changePassword) on the
 * caller's scope, handing it the states it needs, busy included. Every text edit clears message,
 * so a shown error disappears as soon as the user types.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Body of the e-mail binding card: status row, hint texts and the two-stage
 * bind flow (enter address, then enter the 6-digit code).
 */
@Composable
internal fun ColumnScope.AccountSecurityScreenContent(
    loggedIn: Boolean,
    scope: CoroutineScope,
    emailBound: MutableState<Boolean>,
    maskedEmail: MutableState<String?>,
    loaded: MutableState<Boolean>,
    bindOpen: MutableState<Boolean>,
    message: MutableState<String?>,
    emailConfigured: MutableState<Boolean>,
    bindStage: MutableState<Int>,
    emailInput: MutableState<String>,
    busy: MutableState<Boolean>,
    messageIsError: MutableState<Boolean>,
    bindCode: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = "绑定邮箱", style = MyTimeText.cardTitle)
            Spacer(modifier = Modifier.height(4.dp))
            // Logged-out wins over every other case; when bound with no masked address known, the
            // generic bound text shows, e.g. loggedIn=true, emailBound=true, maskedEmail=null
            // gives "已绑定".
            val status =
                when {
                    !loggedIn -> "登录后可绑定"
                    emailBound.value -> maskedEmail.value ?: "已绑定"
                    else -> "未绑定"
                }
            Text(
                text = status,
                color = MyTimeColors.textSecondary,
                style = MyTimeText.cardBody,
            )
        }
        // The toggle is hidden until loaded is true and while an address is bound, so the form can
        // only be opened for a logged-in user with no bound address; toggling also drops any old
        // message.
        if (loggedIn && !emailBound.value && loaded.value) {
            GoldenPillButton(
                text = if (bindOpen.value) "收起" else "绑定",
                onClick = {
                    bindOpen.value = !bindOpen.value
                    message.value = null
                },
                modifier = Modifier.height(38.dp),
            )
        }
    }

    Spacer(modifier = Modifier.height(8.dp))
    Text(
        text = "邮箱只用于忘记密码时找回账号，不是营销邮件。绑定是可选的。",
        style = MyTimeText.caption,
    )

    // This warning depends only on emailConfigured; it appears even when logged out or with the
    // form closed, and it does not disable the send button.
    if (!emailConfigured.value) {
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "邮件服务暂未配置",
            color = MyTimeColors.warning,
            style = MyTimeText.caption,
        )
    }

    // Stage 0 is address entry and any other bindStage value shows the code stage; the form also
    // needs emailBound false, so it disappears if confirmEmailBind sets emailBound.
    if (bindOpen.value && loggedIn && !emailBound.value) {
        Spacer(modifier = Modifier.height(14.dp))
        if (bindStage.value == 0) {
            AuthField(
                "邮箱地址",
                emailInput.value,
                {
                    // Clearing message here means an error from the last request vanishes on the
                    // first keystroke.
                    emailInput.value = it
                    message.value = null
                },
                true,
                enabled = !busy.value,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The only address check is that the input contains '@', so "a@" enables the button;
            // stage changes and the result message are left to requestEmailBindCode.
            GoldenPillButton(
                text = if (busy.value) "发送中…" else "发送验证码",
                onClick = {
                    if (!busy.value) {
                        // The busy check above catches a second tap that lands before
                        // recomposition disables the button, and setting busy before launch keeps
                        // that guard up while the request runs.
                        busy.value = true
                        message.value = null
                        scope.launch {
                            requestEmailBindCode(
                                message = message,
                                messageIsError = messageIsError,
                                emailInput = emailInput,
                                bindStage = bindStage,
                                busy = busy,
                            )
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && emailInput.value.contains('@'),
            )
        } else {
            // The unsaved input is masked here, not maskedEmail, because that state is only for an
            // address that is already bound.
            Text(
                text = "验证码已发送到 ${maskedEmailOf(emailInput.value)}",
                style = MyTimeText.caption,
            )
            Spacer(modifier = Modifier.height(10.dp))
            AuthField(
                "6 位验证码",
                bindCode.value,
                {
                    // The length test runs on the raw text before filtering: "12a45" becomes
                    // "1245", while a 7-character paste is rejected whole and the old code stays.
                    if (it.length <= 6) {
                        bindCode.value = it.filter(Char::isDigit)
                        message.value = null
                    }
                },
                true,
                enabled = !busy.value,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Confirm is enabled only at exactly six digits; the digit filter above means
                // length 6 is six digits.
                GoldenPillButton(
                    text = if (busy.value) "验证中…" else "确认绑定",
                    onClick = {
                        if (!busy.value) {
                            busy.value = true
                            message.value = null
                            scope.launch {
                                confirmEmailBind(
                                    message = message,
                                    messageIsError = messageIsError,
                                    emailInput = emailInput,
                                    bindCode = bindCode,
                                    emailBound = emailBound,
                                    maskedEmail = maskedEmail,
                                    bindOpen = bindOpen,
                                    bindStage = bindStage,
                                    busy = busy,
                                )
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value && bindCode.value.length == 6,
                )
                // Going back resets the stage and the code but keeps emailInput, so the address
                // can be corrected instead of retyped; it is disabled while a request is in
                // flight.
                OutlinedQuietButton(
                    text = "换一个邮箱",
                    onClick = {
                        bindStage.value = 0
                        bindCode.value = ""
                        message.value = null
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                )
            }
        }
    }
}

/**
 * Password-change card with the same caller-owned state pattern; it shares a name with the e-mail
 * overload and is chosen by its distinct parameter list.
 */
@Composable
fun ColumnScope.AccountSecurityScreenContent(
    loggedIn: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    pwdOpen: androidx.compose.runtime.MutableState<Boolean>,
    message: androidx.compose.runtime.MutableState<String?>,
    currentPwd: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    newPwd: androidx.compose.runtime.MutableState<String>,
    confirmPwd: androidx.compose.runtime.MutableState<String>,
    messageIsError: androidx.compose.runtime.MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("修改密码", style = MyTimeText.cardTitle)
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "修改后其他设备需要重新登录",
                style = MyTimeText.caption,
            )
        }
        // Unlike the e-mail toggle, this one needs only loggedIn, with no loaded gate.
        if (loggedIn) {
            GoldenPillButton(
                text = if (pwdOpen.value) "收起" else "修改",
                onClick = {
                    pwdOpen.value = !pwdOpen.value
                    message.value = null
                },
                modifier = Modifier.height(38.dp),
            )
        }
    }

    if (pwdOpen.value && loggedIn) {
        Spacer(modifier = Modifier.height(14.dp))
        AuthField(
            "当前密码",
            currentPwd.value,
            {
                currentPwd.value = it
                message.value = null
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(modifier = Modifier.height(10.dp))
        AuthField(
            "新密码（至少 8 位）",
            newPwd.value,
            {
                newPwd.value = it
                message.value = null
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(modifier = Modifier.height(10.dp))
        AuthField(
            "确认新密码",
            confirmPwd.value,
            {
                confirmPwd.value = it
                message.value = null
            },
            true,
            true,
            enabled = !busy.value,
        )
        Spacer(modifier = Modifier.height(12.dp))
        GoldenPillButton(
            text = if (busy.value) "提交中…" else "保存新密码",
            onClick = {
                if (busy.value) return@GoldenPillButton
                if (currentPwd.value.isEmpty()) {
                    notify(message, messageIsError, "请输入当前密码", true)
                } else if (newPwd.value.length < 8) {
                    // Length counts characters, so "1234567" (7) fails and "12345678" passes.
                    notify(message, messageIsError, "新密码至少 8 位", true)
                } else if (newPwd.value != confirmPwd.value) {
                    notify(message, messageIsError, "两次输入的新密码不一致", true)
                } else if (newPwd.value == currentPwd.value) {
                    notify(message, messageIsError, "新密码不能和当前密码相同", true)
                } else {
                    // busy is set only after every local check passes, so a rejected click never
                    // disables the fields.
                    busy.value = true
                    message.value = null
                    scope.launch {
                        // All three fields and pwdOpen go to changePassword, so clearing inputs
                        // and closing the card are up to it.
                        changePassword(message, messageIsError, currentPwd, newPwd, confirmPwd, pwdOpen, busy)
                    }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** Puts a result into the page's one message slot. */
internal fun notify(
    message: MutableState<String?>,
    messageIsError: MutableState<Boolean>,
    text: String,
    isError: Boolean = false,
) {
    // isError defaults to false, so a caller that omits it shows a non-error message.
    message.value = text
    messageIsError.value = isError
}
