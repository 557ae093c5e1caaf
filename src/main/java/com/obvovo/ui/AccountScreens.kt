/*
 * Builds the Compose sign-in and sign-up screens and the pieces they share: a page shell with a
 * back action and brand mark, outlined fields, a submit button with a busy state, and inline error
 * and notice text. LoginScreen and RegisterScreen keep their input, loading flag, error and
 * pending orphan-account data in remembered states and pass those states to submitLogin or
 * registerSubmit, which can write to them. A non-null orphan account opens the rebind dialog, and
 * on registration a non-null trial membership opens the trial notice. AccountScreen reads the
 * stored auth state and shows either the signed-in details with log out, or tabbed login and
 * register forms that reuse the same helpers and report their busy flag and error up to the page
 * through effects.
 */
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import com.obvovo.net.ApiErrorCopy
import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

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
    // The stored username pre-fills the field only when the screen first enters composition,
    // because remember keeps the state after that; later edits to the store do not overwrite what
    // the user has typed.
    val username = remember { mutableStateOf(AuthStore.username() ?: "") }
    val password = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Holds the auth data of an account that needs rebinding; while it is non-null the dialog
    // below is composed, and setting it back to null removes the dialog.
    val orphanAccount = remember { mutableStateOf<MyTimeApi.AuthData?>(null) }
    val passwordFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // The dialog is composed before the page shell so it sits over the form; cancelling clears
    // both the pending account and the loading flag, which re-enables the fields and the submit
    // button.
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
        // When the service is not configured, the notice replaces the whole form, but the register
        // link further down stays visible because it sits outside this if/else.
        if (!ApiConfig.configured()) {
            AuthNotice(
                message = "账号服务暂时不可用，请稍后重试。已有登录状态不会因临时网络故障被清除。"
            )
        } else {
            // The bare true is the fourth positional argument of AuthField, singleLine; editing
            // either field also clears any shown error so a stale message does not stay next to
            // new input.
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
            // Renders nothing at all when the error is null, so the space above the button only
            // appears together with a message.
            AuthError(error.value)
            Spacer(Modifier.height(20.dp))
            // The keyboard Done action on the password field and this button call submitLogin with
            // the same states, so both paths behave the same; the button itself ignores taps while
            // loading is true.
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
                // Password recovery always opens as a separate activity, even when the screen is
                // hosted elsewhere with an onOpenRegister callback.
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
            // invoke() on a non-null callback returns Unit, which is not null, so the elvis branch
            // runs only when onOpenRegister is null and the register activity is started instead.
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

/**
 * Shared scaffold for the auth pages: system bars and background, optional back action, brand
 * mark, title and subtitle, then the caller's content in a column scope.
 */
@Composable
internal fun AuthPageShell(
  title: String,
  subtitle: String,
  allowBack: Boolean,
  onBack: () -> Unit,
  content: @Composable ColumnScope.() -> Unit,
) {
  MyTimeSystemBars(MyTimeColors.pageBackgroundPlain)
  // Order matters here: background comes before the inset paddings so the colour fills behind the
  // system bars, and the inset and IME paddings come before verticalScroll so the scroll viewport
  // shrinks when the keyboard opens and the focused field can still be scrolled into view.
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
    // With no back action, a 48dp spacer reserves vertical space instead, so the brand mark and
    // title do not move up to the top edge.
    if (allowBack) {
      GoldenTextAction("‹ 返回", onBack)
    } else {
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
    // The caller's content is placed between fixed spacers, so every auth page has the same gap
    // below the subtitle and at the bottom of the scroll.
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
      // Stroke width is converted from dp to pixels inside the draw scope, so the ring keeps the
      // same visual thickness at any screen density.
      val stroke = 4.dp.toPx()
      // With no radius or style given, drawCircle fills a disc that spans the whole 42dp canvas;
      // the arc is then drawn over it.
      drawCircle(color = MyTimeColors.primaryDim)
      // Angles are in degrees, measured clockwise from three o'clock: starting at -90 begins at
      // twelve o'clock, and a sweep of 270 ends at nine o'clock, so the top-left quarter stays
      // open. useCenter false draws only the outline, not a pie slice.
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
  // A null error produces no spacer and no text, so the layout collapses rather than keeping an
  // empty line.
  error?.let {
    Spacer(Modifier.height(10.dp))
    Text(
      text = it,
      color = MyTimeColors.negative,
      fontSize = 13.sp,
    )
  }
}

/**
 * Full-width primary button for the auth forms; while loading is true it is disabled, shows a
 * small spinner, and replaces the label with a wait message.
 */
@Composable
internal fun AuthSubmitButton(label: String, loading: Boolean, onClick: () -> Unit) {
    // The disabled colours keep the same content colour and only fade the container to 55% alpha,
    // so a busy button reads as dimmed rather than greyed out.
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

/**
 * Registration page; onDone serves as back, as the 登录 link, and as the last step after the trial
 * notice is acknowledged.
 */
@Composable
fun RegisterScreen(onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val orphanAccount = remember { mutableStateOf<MyTimeApi.AuthData?>(null) }
    val trialMembership = remember { mutableStateOf<MyTimeApi.Membership?>(null) }
    val passwordFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Here the confirm action calls rebindOrphanData, which also receives trialMembership, so the
    // rebind path can lead to the trial notice the same way a direct registration can.
    orphanAccount.value?.let { data ->
        OrphanBindingDialog(
            onConfirm = {
                rebindOrphanData(
                    context = context,
                    pending = data,
                    orphanAccount = orphanAccount,
                    onDone = onDone,
                    loading = loading,
                    trialMembership = trialMembership,
                    error = error,
                )
            },
            onCancel = {
                orphanAccount.value = null
                loading.value = false
            },
        )
    }

    // When a trial membership is set, onDone is reached only through this dialog's button, so the
    // page stays open until the user has seen the trial end date.
    trialMembership.value?.let { membership ->
        AlertDialog(
            // The trial notice can only be closed through its button.
            onDismissRequest = {},
            confirmButton = {
                TextButton(
                    onClick = {
                        trialMembership.value = null
                        onDone()
                    },
                ) { Text("我知道了") }
            },
            title = { Text("已开通 7 日试用") },
            text = {
                Text("有效期至 ${formatTrialDate(membership.expiresAt.orEmpty())}。期间可使用完整会员功能。")
            },
        )
    }

    AuthPageShell(
        title = "创建 MyTime 账号",
        subtitle = "从今天开始，重新拥有自己的时间。",
        allowBack = true,
        onBack = onDone,
    ) {
        if (!ApiConfig.configured()) {
            AuthNotice("账号服务暂时不可用，注册暂不可用，请稍后重试。")
        } else {
            AuthField(
                label = "账号（3-24 位字母/数字/下划线）",
                value = username.value,
                onValueChange = { username.value = it; error.value = null },
                singleLine = true,
                enabled = !loading.value,
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { passwordFocus.requestFocus() }),
            )
            Spacer(Modifier.height(14.dp))
            AuthField(
                label = "密码（至少 8 位）",
                value = password.value,
                onValueChange = { password.value = it; error.value = null },
                singleLine = true,
                hidden = !showPassword.value,
                toggleLabel = if (showPassword.value) "隐藏" else "显示",
                onToggle = { showPassword.value = !showPassword.value },
                enabled = !loading.value,
                imeAction = ImeAction.Next,
                keyboardActions = KeyboardActions(onNext = { confirmFocus.requestFocus() }),
                focusRequester = passwordFocus,
            )
            Spacer(Modifier.height(14.dp))
            // The confirm field follows the same showPassword flag as the password field but has
            // no toggle label, so AuthField draws no trailing button on it.
            AuthField(
                label = "确认密码",
                value = confirm.value,
                onValueChange = { confirm.value = it; error.value = null },
                singleLine = true,
                hidden = !showPassword.value,
                enabled = !loading.value,
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(onDone = {
                    registerSubmit(keyboard, scope, username, password, confirm, error, loading, context, orphanAccount, onDone, trialMembership)
                }),
                focusRequester = confirmFocus,
            )
            AuthError(error.value)

            Spacer(Modifier.height(20.dp))
            AuthSubmitButton(
                label = "创建账号",
                loading = loading.value,
                onClick = {
                    registerSubmit(keyboard, scope, username, password, confirm, error, loading, context, orphanAccount, onDone, trialMembership)
                },
            )
        }

        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "已有账号？",
                color = MyTimeColors.textSecondary,
                fontSize = 14.sp,
            )
            GoldenTextAction("登录", onDone)
        }
    }
}

/**
 * Turns a timestamp string into a Chinese date label. Input of the form Y-M-DThh:mm keeps only the
 * part before T, splits it on hyphens and, given exactly three pieces, gives "Y 年 M 月 D 日"; the
 * pieces are not checked or reformatted.
 */
private fun formatTrialDate(value: String): String {
    // substringBefore returns the whole string when there is no T, so a bare Y-M-D value is still
    // split normally.
    val datePart = value.substringBefore('T')
    val parts = datePart.split("-")
    // An empty input splits into a single empty piece, so it falls through to the else branch.
    return if (parts.size == 3) {
        "${parts[0]} 年 ${parts[1]} 月 ${parts[2]} 日"
    } else {
        // Any non-blank text that does not split into three pieces is shown as is; only an empty
        // or blank value becomes the generic 到期日 label.
        datePart.ifBlank { "到期日" }
    }
}

// Outlined text field for the auth forms; shows a trailing text button only when
// both a toggle label and a toggle action are given.
@Composable
fun AuthField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    singleLine: Boolean,
    hidden: Boolean = false,
    toggleLabel: String? = null,
    onToggle: (() -> Unit)? = null,
    enabled: Boolean = true,
    imeAction: ImeAction = ImeAction.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    focusRequester: FocusRequester? = null,
    keyboardType: KeyboardType = if (hidden) KeyboardType.Password else KeyboardType.Text,
) {
    // keyboardType defaults from hidden, so a masked field asks for a password keyboard unless the
    // caller passes another type.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = singleLine,
        enabled = enabled,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = keyboardType,
            imeAction = imeAction,
        ),
        keyboardActions = keyboardActions,
        label = { Text(label) },
        modifier = Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        trailingIcon = if (toggleLabel != null && onToggle != null) {
            {
                // trailingIcon needs a composable lambda or null; it is built only when both the
                // label and the action are non-null, so passing just one of them shows no button.
                TextButton(onClick = onToggle) { Text(toggleLabel) }
            }
        } else null,
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MyTimeColors.primary,
            unfocusedBorderColor = MyTimeColors.cardBorder,
            focusedContainerColor = MyTimeColors.cardOnPlain,
            unfocusedContainerColor = MyTimeColors.cardOnPlain,
            cursorColor = MyTimeColors.primary,
        ),
    )
}

// The account-security forms' name for AuthField: single line, masked when isPassword.
@Composable
fun AuthTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
) {
    // No enabled flag is passed, so AuthField's default of true applies and these fields can still
    // be edited while a request is running.
    AuthField(label, value, onValueChange, singleLine = true, hidden = isPassword, imeAction = imeAction, keyboardType = keyboardType)
}

/**
 * Converts an API error result into display text by delegating to ApiErrorCopy.authText.
 */
internal fun friendlyAuthError(error: MyTimeApi.Result.Err): String = ApiErrorCopy.authText(error)

/**
 * The checks run in order, so when both fields are blank only the username message is returned;
 * isBlank treats whitespace-only input as empty; null means the input passes.
 */
internal fun validate(username: String, password: String): String? = when {
    username.isBlank() -> "请输入账号"
    password.isBlank() -> "请输入密码"
    else -> null
}

// This file holds part of the account screens: the submit button used by the
// auth forms, the main account page with its card and actions, and the row
// that shows one labelled account value.

@Composable
fun AccountScreen(onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Collecting the store's state makes the page recompose whenever login or logout changes it,
    // which switches the card between the forms and the signed-in view.
    val auth by AuthStore.state(context.applicationContext).collectAsState()
    val loggedIn = auth.loggedIn

    MyTimePage(MyTimeColors.pageBackground) {
        GoldenTextAction("‹ 返回", { onChanged() })
        ScreenHeader("账号")
        Spacer(Modifier.height(16.dp))

        GoldenCard {
            if (!loggedIn) {
                Text(
                    "使用邮箱登录后，同一账号可在多台设备间同步习惯设置。未登录时仍可在本机离线使用。",
                    style = MyTimeText.cardBody
                )
                Spacer(Modifier.height(14.dp))
                // This state is remembered inside the logged-out branch, so it is dropped while
                // signed in and the tabs start again on 登录 (index 0) after a logout.
                val tabIdx = remember { mutableStateOf(0) }
                GoldenPillTabs(
                    tabs = listOf("登录", "注册"),
                    selectedIndex = tabIdx.value,
                    onSelect = {
                        tabIdx.value = it
                        message = null
                    }
                )
                Spacer(Modifier.height(14.dp))
                // Only the selected form is composed, so switching tabs discards the other form's
                // typed input; each form's error effect also runs on entry and pushes null, which
                // clears the page message.
                when (tabIdx.value) {
                    0 -> {
                        AuthLoginForm(
                            context = context,
                            scope = scope,
                            loading = loading,
                            onLoadingChange = { loading = it },
                            onMessage = { message = it },
                            onLoggedIn = {
                                message = null
                                onChanged()
                            }
                        )
                    }
                    else -> {
                        AuthRegisterForm(
                            context = context,
                            scope = scope,
                            loading = loading,
                            onLoadingChange = { loading = it },
                            onMessage = { message = it },
                            onLoggedIn = {
                                message = null
                                onChanged()
                            }
                        )
                    }
                }
                // message is a delegated var, so Kotlin cannot smart-cast it after the null check,
                // and !! is needed to read it.
                if (message != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(message!!, style = MyTimeText.cardBody, color = MyTimeColors.danger)
                }
            } else {
                Text(
                    t("当前已登录（JWT 已安全保存在本机）。", "Signed in. Your session is stored securely on this device."),
                    style = MyTimeText.itemTitle
                )
                Spacer(Modifier.height(12.dp))
                AccountRow(t("邮箱", "Email"), auth.email ?: "-")
                Spacer(Modifier.height(22.dp))
                // The logout coroutine runs in the composition's scope, so it is cancelled if the
                // page leaves composition first; the button is also disabled while a form reports
                // loading.
                Button(
                    onClick = { scope.launch { AuthStore.logout(context.applicationContext) } },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MyTimeColors.fieldBg,
                        contentColor = MyTimeColors.textPrimary,
                        disabledContainerColor = MyTimeColors.fieldBg,
                        disabledContentColor = MyTimeColors.textSecondary
                    )
                ) {
                    Text(t("退出", "Log out"), fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
                }
            }
        }
        Spacer(Modifier.height(60.dp))
    }
}

/**
 * Fixed 90dp label column, so values in consecutive rows start at the same x position whatever the
 * label's length.
 */
@Composable
internal fun AccountRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // A long value wraps within its own column, because the label has a fixed width and the
        // row aligns its children to the top.
        Text(label, modifier = Modifier.width(90.dp), style = MyTimeText.cardBody)
        Text(value, color = MyTimeColors.textSecondary, style = MyTimeText.cardBody)
    }
}

/** Chinese when the device language is Chinese, else English. */
internal fun t(zh: String, en: String): String = if (Locale.getDefault().language == "zh") zh else en

/**
 * The 账号 page's login tab, joined to submitLogin and the orphan rebind. The helpers work on
 * states; their loading and error are passed up to the page as they change.
 */
@Composable
internal fun AuthLoginForm(
    context: Context,
    scope: CoroutineScope,
    loading: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    onMessage: (String?) -> Unit,
    onLoggedIn: () -> Unit,
) {
    // The shared submit and rebind helpers take MutableState objects, so the form keeps its own
    // states and mirrors the busy flag and error up to the page instead of passing the page's
    // plain values.
    val username = remember { mutableStateOf(AuthStore.username() ?: "") }
    val password = remember { mutableStateOf("") }
    // Starts from the page's loading value only on first composition; after that, busy is the
    // source and the page's flag follows it.
    val busy = remember { mutableStateOf(loading) }
    val error = remember { mutableStateOf<String?>(null) }
    val orphanAccount = remember { mutableStateOf<MyTimeApi.AuthData?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Keyed on the value, so each change of busy runs the effect once after composition and pushes
    // the flag up. The page then recomposes, and the button below sees it through the loading
    // parameter, one frame after busy changes.
    LaunchedEffect(busy.value) { onLoadingChange(busy.value) }
    // On first composition this pushes null, so opening the tab clears any message the page was
    // showing; after that, every new error replaces the page message.
    LaunchedEffect(error.value) { onMessage(error.value) }
    orphanAccount.value?.let { orphan ->
        OrphanBindingDialog(
            onConfirm = { rebindLocalAccount(context, orphan, onLoggedIn, orphanAccount, busy, error) },
            onCancel = {
                orphanAccount.value = null
                busy.value = false
            },
        )
    }
    // These fields do not clear the error on edit, so a message stays shown until the next submit
    // result or a tab switch.
    AuthTextField(username.value, { username.value = it }, "账号")
    Spacer(Modifier.height(12.dp))
    AuthTextField(password.value, { password.value = it }, "密码", isPassword = true, imeAction = ImeAction.Done)
    Spacer(Modifier.height(16.dp))
    // The button reads the page-level loading rather than busy, so it is disabled only once the
    // effect above has passed busy up to the page.
    AuthSubmitButton("登录", loading) {
        submitLogin(keyboard, scope, username, password, error, busy, context, onLoggedIn, orphanAccount)
    }
}

/** The 账号 page's register tab, joined to registerSubmit, the orphan rebind and the trial notice. */
@Composable
internal fun AuthRegisterForm(
    context: Context,
    scope: CoroutineScope,
    loading: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    onMessage: (String?) -> Unit,
    onLoggedIn: () -> Unit,
) {
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // Like the login tab, busy seeds from the page's flag once and is then mirrored back up
    // through the effect below.
    val busy = remember { mutableStateOf(loading) }
    val error = remember { mutableStateOf<String?>(null) }
    val orphanAccount = remember { mutableStateOf<MyTimeApi.AuthData?>(null) }
    val trialMembership = remember { mutableStateOf<MyTimeApi.Membership?>(null) }
    val keyboard = LocalSoftwareKeyboardController.current
    // Both effects run at first composition, so showing this tab resets the page message to null
    // and re-sends the current busy value.
    LaunchedEffect(busy.value) { onLoadingChange(busy.value) }
    LaunchedEffect(error.value) { onMessage(error.value) }
    orphanAccount.value?.let { data ->
        OrphanBindingDialog(
            onConfirm = { rebindOrphanData(context, data, orphanAccount, onLoggedIn, busy, trialMembership, error) },
            onCancel = {
                orphanAccount.value = null
                busy.value = false
            },
        )
    }
    // Same trial notice as the full register page; onLoggedIn, which clears the page message and
    // calls onChanged, runs only when the user presses the button.
    trialMembership.value?.let { membership ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = {
                    trialMembership.value = null
                    onLoggedIn()
                }) { Text("我知道了") }
            },
            title = { Text("已开通 7 日试用") },
            text = { Text("有效期至 ${formatTrialDate(membership.expiresAt.orEmpty())}。期间可使用完整会员功能。") },
        )
    }
    AuthTextField(username.value, { username.value = it }, "账号（3-24 位字母/数字/下划线）")
    Spacer(Modifier.height(12.dp))
    AuthTextField(password.value, { password.value = it }, "密码（至少 8 位）", isPassword = true)
    Spacer(Modifier.height(12.dp))
    AuthTextField(confirm.value, { confirm.value = it }, "确认密码", isPassword = true, imeAction = ImeAction.Done)
    Spacer(Modifier.height(16.dp))
    // registerSubmit gets busy, not the page flag, and the button is disabled by the page's
    // loading value once the effect has passed busy up to it.
    AuthSubmitButton("创建账号", loading) {
        registerSubmit(keyboard, scope, username, password, confirm, error, busy, context, orphanAccount, onLoggedIn, trialMembership)
    }
}
