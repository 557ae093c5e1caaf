/*
 * Builds two Compose screens, one for account security and one for password recovery, plus a
 * label/value row and an email-masking helper. The account screen keeps all its form state in
 * remembered holders and loads the profile once on first composition. It passes the same holders
 * to each card, so the cards share one message line, one busy flag and the login state. The
 * recovery screen holds its state at its own level and picks one of three card layouts by a stage
 * number, showing its error and notice lines below whichever card is active.
 */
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

@Composable
fun AccountSecurityScreen(
    onBack: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as Compose state, so loggedIn is re-read and the cards recompose whenever the
    // stored login changes.
    val auth = AuthStore.state(context.applicationContext).collectAsState()
    val loggedIn = auth.value.loggedIn

    val emailBound = remember { mutableStateOf(false) }
    val maskedEmail = remember { mutableStateOf<String?>(null) }
    // Starts true, so email features stay offered until a server answer says otherwise; an error
    // from either request leaves it unchanged.
    val emailConfigured = remember { mutableStateOf(true) }
    val loaded = remember { mutableStateOf(false) }

    val bindOpen = remember { mutableStateOf(false) }
    val emailInput = remember { mutableStateOf("") }
    val bindCode = remember { mutableStateOf("") }
    val bindStage = remember { mutableStateOf(0) }

    // busy, message and messageIsError are handed to both cards and the sign-out control, so all
    // of them see one busy flag and the latest result from any of them replaces the single message
    // line.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageIsError = remember { mutableStateOf(false) }

    val pwdOpen = remember { mutableStateOf(false) }
    val currentPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }

    val signOutOpen = remember { mutableStateOf(false) }

    // Without a stored token there is nothing to fetch, so it only marks the screen loaded.
    // Otherwise the profile request is launched in the screen's scope and refresh returns before
    // that request finishes.
    fun refresh() {
        val token = AuthStore.token() ?: run {
            loaded.value = true
            return
        }
        scope.launch {
            when (val r = MyTimeApi.profile(token)) {
                is MyTimeApi.Result.Ok -> {
                    emailBound.value = r.data.emailBound
                    maskedEmail.value = r.data.maskedEmail
                    // The masked address is also persisted through AuthStore, alongside the local
                    // state.
                    AuthStore.saveEmail(r.data.maskedEmail)
                    emailConfigured.value = r.data.emailConfigured
                    UserProfileStore.saveNickname(context, r.data.nickname)
                }
                is MyTimeApi.Result.Err -> {
                    message.value = ApiErrorCopy.text(r)
                    messageIsError.value = true
                }
            }
            // Set after both outcomes, so a failed load still ends loading and the error text
            // shows instead.
            loaded.value = true
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. Because refresh returns at once,
    // the emailConfigured check runs alongside the profile request, and whichever answers last
    // decides emailConfigured.
    LaunchedEffect(Unit) {
        refresh()
        when (val r = MyTimeApi.emailConfigured()) {
            is MyTimeApi.Result.Ok -> emailConfigured.value = r.data
            is MyTimeApi.Result.Err -> Unit
        }
    }

    MyTimePage(background = MyTimeColors.pageBackground) {
        GoldenTextAction("‹ 返回", onBack)
        Spacer(Modifier.height(4.dp))
        ScreenHeader("账号与安全", "登录方式、邮箱与密码。")
        Spacer(Modifier.height(18.dp))

        // The content returned by SecurityCardContent is invoked here with the card's own
        // receiver.
        GoldenCard { SecurityCardContent(context, auth)(this) }
        Spacer(Modifier.height(16.dp))
        GoldenCard {
            // Overload taking the email-binding state: the bound flag, masked address, bind dialog
            // flag, entered email and code, and the binding stage.
            AccountSecurityScreenContent(
                loggedIn, scope, emailBound, maskedEmail, loaded, bindOpen, message,
                emailConfigured, bindStage, emailInput, busy, messageIsError, bindCode,
            )
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard {
            // Overload taking the password-change state; it shares scope, busy and the message
            // holders with the binding card above.
            AccountSecurityScreenContent(
                loggedIn, scope, pwdOpen, message, currentPwd, busy, newPwd, confirmPwd, messageIsError,
            )
        }
        Spacer(Modifier.height(16.dp))
        // LoginStatusCard signs out on the server only; the local login is cleared here.
        LoginStatusCard(loggedIn, context, signOutOpen, scope, {
            // Local credentials are cleared before onLoggedOut runs, so the next screen already
            // sees a signed-out AuthStore.
            AuthStore.clear(context)
            onLoggedOut()
        }, busy)

        // The colour follows messageIsError. Whoever sets message must also set that flag, or a
        // new text shows in the colour left from before.
        message.value?.let {
            Spacer(Modifier.height(14.dp))
            Text(
                it,
                style = MyTimeText.caption.copy(fontSize = 14.sp),
                color = if (messageIsError.value) MyTimeColors.negative else MyTimeColors.positive,
            )
        }

        Spacer(Modifier.height(80.dp))
    }
}

@Composable
internal fun SecurityRow(label: String, value: String) {
    // Top alignment keeps the label on the first line when a long value wraps, and the fixed 84 dp
    // label width lines values up across rows.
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
    if (at <= 0) {
        return "你的邮箱"
    }
    return "${email.first()}***${email.substring(at)}"
}

@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held at screen level, so values entered in one step remain when stage switches to another.
    val username = remember { mutableStateOf("") }
    // 0, or any value other than 1 and 2, shows the first step; the first two step composables
    // receive this holder and can change it.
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

        when (stage.value) {
            1 -> GoldenCard {
                ForgotPasswordScreenContent(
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
                )(this)
            }
            // The final step draws its own card and receives only onBack, none of the state
            // holders.
            2 -> ForgotPasswordCard(onBack = onBack)
            else -> GoldenCard {
                ForgotPasswordColumnContent(
                    scope = scope,
                    username = username,
                    error = error,
                    busy = busy,
                    notice = notice,
                    emailConfigured = emailConfigured,
                    maskedEmail = maskedEmail,
                    stage = stage,
                )(this)
            }
        }

        // error and notice are separate holders, so both lines show at once if both are set.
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
