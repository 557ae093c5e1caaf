package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.net.AuthStore

// This file holds part of the account screens: the submit button used by the
// auth forms, the main account page with its card and actions, and the row
// that shows one labelled account value.

@Composable
fun AccountScreen(onChanged: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This one loading flag is shared by the login form, the register form and the logout button,
    // so any pending request disables all of them.
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // The application context is passed so the store is not tied to this activity. Collecting the
    // flow recomposes the card when the auth state changes, so logout needs no explicit callback
    // here.
    val auth by AuthStore.state(context.applicationContext).collectAsState()
    val loggedIn = auth.loggedIn

    MyTimePage(MyTimeColors.pageBackground) {
        // onChanged runs both here, when going back, and after a successful login or registration.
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
                // Because it is remembered inside the logged-out branch, this index is dropped
                // whenever that branch leaves composition, and the login tab shows again after a
                // logout.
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
                // Any index other than 0 shows the register form.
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
                if (message != null) {
                    Spacer(Modifier.height(12.dp))
                    // The null check reads a delegated property, which Kotlin cannot smart-cast,
                    // so `!!` is required here.
                    Text(message!!, style = MyTimeText.cardBody, color = MyTimeColors.danger)
                }
            } else {
                Text(
                    t("当前已登录（JWT 已安全保存在本机）。", "Signed in. Your session is stored securely on this device."),
                    style = MyTimeText.itemTitle
                )
                Spacer(Modifier.height(12.dp))
                AccountRow(t("邮箱", "Email"), auth.email)
                Spacer(Modifier.height(22.dp))
                Button(
                    onClick = { AuthStore.logout(context.applicationContext) },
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

@Composable
internal fun AccountRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // A fixed 90dp label width lines values up across rows. Top alignment keeps a wrapped
        // value level with its label.
        Text(label, modifier = Modifier.width(90.dp), style = MyTimeText.cardBody)
        Text(value, color = MyTimeColors.textSecondary, style = MyTimeText.cardBody)
    }
}
