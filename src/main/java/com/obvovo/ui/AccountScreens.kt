package com.obvovo.ui

import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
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
                rebindLocalAccount(context, orphan, onDone, orphanAccount, loading, error)
            },
            onCancel = {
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
                hidden = !showPassword.value,
                toggleLabel = if (showPassword.value) "隐藏" else "显示",
                onToggle = { showPassword.value = !showPassword.value },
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
                label = "登录",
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

@Composable
internal fun AuthPageShell(
  title: String,
  subtitle: String,
  allowBack: Boolean,
  onBack: () -> Unit,
  content: @Composable ColumnScope.() -> Unit,
) {
  MyTimeSystemBars(MyTimeColors.pageBackgroundPlain)
  // Backgrounds before the inset paddings so the color fills behind the system bars. imePadding
  // sits before verticalScroll so the content can scroll clear of the keyboard. Horizontal padding
  // comes last so it applies inside the scrolled content.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(MyTimeColors.pageBackgroundPlain)
      .statusBarsPadding()
      .navigationBarsPadding()
      .imePadding()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 24.dp)
      ,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Spacer(Modifier.height(10.dp))
    if (allowBack) {
      GoldenTextAction("‹ 返回", onBack)
    } else {
      // Reserves vertical space where the back action would be, so pages without it keep the brand
      // mark lower down.
      Spacer(Modifier.height(48.dp))
    }
    Spacer(Modifier.height(18.dp))
    AuthBrandMark()
    Spacer(Modifier.height(24.dp))
    Text(
      text = title,
      color = MyTimeColors.textPrimary,
      fontSize = 30.sp,
      fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = subtitle,
      color = MyTimeColors.textSecondary,
      fontSize = 15.sp,
    )
    Spacer(Modifier.height(34.dp))
    content()
    Spacer(Modifier.height(36.dp))
  }
}

@Composable
private fun AuthBrandMark() {
  Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
  ) {
    // Brand ring: dim full circle with a three-quarter arc on top
    Canvas(Modifier.size(42.dp)) {
      // Stroke width is in pixels. The dim circle fills the canvas and the arc is stroked over it.
      val stroke = 4.dp.toPx()
      drawCircle(color = MyTimeColors.primaryDim)
      // Starting at -90° puts the arc's start at twelve o'clock, and a 270° clockwise sweep ends
      // it at nine o'clock.
      drawArc(
        color = MyTimeColors.primary,
        startAngle = -90f,
        sweepAngle = 270f,
        useCenter = false,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
      )
    }
    Spacer(Modifier.width(12.dp))
    Text(
      text = "MyTime",
      color = MyTimeColors.textPrimary,
      fontSize = 22.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}

@Composable
internal fun AuthNotice(message: String) {
  Text(
    text = message,
    color = MyTimeColors.warning,
    fontSize = 14.sp,
    lineHeight = 21.sp,
  )
}

@Composable
internal fun AuthError(error: String?) {
  // A null error renders nothing, including the spacer, so the layout keeps no gap.
  error?.let {
    Spacer(Modifier.height(10.dp))
    Text(
      text = it,
      color = MyTimeColors.negative,
      fontSize = 13.sp,
    )
  }
}

@Composable
internal fun AuthSubmitButton(label: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !loading,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = MyTimeColors.primary,
            contentColor = MyTimeColors.onPrimary,
            disabledContainerColor = MyTimeColors.primary.copy(alpha = 0.55f),
            disabledContentColor = MyTimeColors.onPrimary
        )
    ) {
        // While loading, the button is disabled so a second tap cannot resubmit. A spinner and a
        // fixed wait text replace the label. The disabled content colour stays onPrimary so the
        // text remains legible on the dimmed container.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MyTimeColors.onPrimary,
                strokeWidth = 2.dp
            )
            Spacer(Modifier.width(10.dp))
        }
        Text(
            if (loading) "请稍候…" else label,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
