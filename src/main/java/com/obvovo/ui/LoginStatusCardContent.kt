/*
 * Renders the login status card in one of three states: a sign-in button when logged out, a
 * sign-out button, and an inline confirmation once signOutOpen is true. The caller owns
 * signOutOpen and busy, so the card changes state only by writing them. Confirming launches a
 * coroutine in the caller's scope that logs out on the server with the stored token, then clears
 * busy and calls onLoggedOut.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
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
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LoginStatusCard(
    loggedIn: Boolean,
    context: Context,
    signOutOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    onLoggedOut: () -> Unit,
    busy: MutableState<Boolean>,
) = GoldenCard {
    Text("登录状态", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(10.dp))
    if (!loggedIn) {
        Text("当前未登录", style = MyTimeText.caption)
        Spacer(Modifier.height(12.dp))
        // Starts LoginActivity from the given context without waiting for a result, so loggedIn
        // has to change from outside this card.
        GoldenPillButton(
            "去登录",
            onClick = { context.startActivity(Intent(context, LoginActivity::class.java)) },
            modifier = Modifier.fillMaxWidth(),
        )
    } else if (!signOutOpen.value) {
        OutlinedQuietButton(
            "退出登录",
            onClick = { signOutOpen.value = true },
            modifier = Modifier.fillMaxWidth(),
        )
    } else {
        Text(
            "退出后本机数据不会被删除，下次登录会重新绑定。",
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            GoldenPillButton(
                text = if (busy.value) "退出中…" else "确认退出",
                enabled = !busy.value,
                onClick = {
                    if (busy.value) return@GoldenPillButton
                    busy.value = true
                    scope.launch {
                        // When no token is stored, the server call is skipped and only onLoggedOut
                        // runs.
                        val t = AuthStore.token()
                        // A failed server logout still signs out locally.
                        if (t != null) runCatching { MyTimeApi.logout(t) }
                        // busy is cleared before onLoggedOut whether the server call succeeded or
                        // threw, because runCatching absorbs the failure.
                        busy.value = false
                        onLoggedOut()
                    }
                },
                modifier = Modifier.weight(1f),
            )
            // Cancel is disabled while busy, so the confirmation cannot close during a logout.
            OutlinedQuietButton(
                "取消",
                enabled = !busy.value,
                onClick = { signOutOpen.value = false },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
