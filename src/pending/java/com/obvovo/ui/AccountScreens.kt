package com.obvovo.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.net.ApiConfig
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

// Login form with its orphan-account dialog and the links to password recovery and registration.
@Composable
fun LoginScreen(
    onDone: () -> Unit,
    onBack: () -> Unit = onDone,
    allowBack: Boolean = true,
    onOpenRegister: (() -> Unit)? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Prefilled from the stored username when there is one; remember keeps later edits from being
    // overwritten on recomposition.
    val username = remember { mutableStateOf(AuthStore.username() ?: "") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val orphanAccount = remember { mutableStateOf<MyTimeApi.AuthData?>(null) }
    val passwordFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // The dialog shows whenever orphanAccount holds a value. Dismissing it clears the value and
    // resets loading, so the form becomes editable again.
    orphanAccount.value?.let { orphan ->
        OrphanBindingDialog(
            onConfirm = {
                orphanBindingAction(context, orphan, onDone, orphanAccount, loading, error)
            },
            onDismiss = {
                orphanAccount.value = null
                loading.value = false
            }
        )
    }
    AuthPageShell(
        title = "欢迎回来",
        subtitle = "登录，继续使用属于你的时间。",
        allowBack = allowBack,
        onBack = onBack
    ) {
        // Without a configured service only the notice is shown, with no fields and no submit. The
        // registration row below sits outside this branch, so it still appears.
        if (!ApiConfig.configured()) {
            AuthNotice(
                message = "账号服务暂时不可用，请稍后重试。已有登录状态不会因临时网络故障被清除。"
            )
        } else {
            // Every edit clears the error so an old message never stays next to changed input.
            // Both fields are disabled while a request is loading.
            AuthField(
                label = "账号",
                value = username.value,
                onValueChange = {
                    username.value = it
                    error.value = null
                },
                true,
                enabled = !loading.value,
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() })
            )
            Spacer(Modifier.height(14.dp))
            // FocusRequester links this field to the account field's Next action.
            AuthField(
                label = "密码",
                value = password.value,
                onValueChange = {
                    password.value = it
                    error.value = null
                },
                true,
                enabled = !loading.value,
                password = !showPassword.value,
                trailingLabel = if (showPassword.value) "隐藏" else "显示",
                onTrailingClick = { showPassword.value = !showPassword.value },
                imeAction = ImeAction.Done,
                focusRequester = passwordFocus,
                keyboardActions = KeyboardActions(onDone = {
                    submitLogin(
                        keyboard,
                        scope,
                        username,
                        password,
                        error,
                        loading,
                        context,
                        onDone,
                        orphanAccount
                    )
                })
            )
            AuthError(error.value)
            Spacer(Modifier.height(20.dp))
            AuthSubmitButton(
                text = "登录",
                loading = loading.value,
                onClick = {
                    submitLogin(
                        keyboard,
                        scope,
                        username,
                        password,
                        error,
                        loading,
                        context,
                        onDone,
                        orphanAccount
                    )
                }
            )
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                GoldenTextAction(
                    text = "忘记密码？",
                    onClick = {
                        context.startActivity(
                            Intent(context, ForgotPasswordActivity::class.java)
                        )
                    }
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("还没有账号？", color = MyTimeColors.textSecondary, fontSize = 14.sp)
            // invoke() returns Unit, which is never null, so RegisterActivity starts only when no
            // onOpenRegister callback was supplied.
            GoldenTextAction(
                text = "注册",
                onClick = {
                    onOpenRegister?.invoke()
                        ?: context.startActivity(Intent(context, RegisterActivity::class.java))
                }
            )
        }
    }
}
