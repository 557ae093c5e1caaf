/*
 * Shows a card after a password reset that tells the user to sign in again with the new password,
 * with one full-width button that hands control back through onBack.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ForgotPasswordCard(
    onBack: () -> Unit,
) = GoldenCard {
    Text("密码已重设", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(8.dp))
    Text("请用新密码重新登录。为了安全，之前的所有登录状态都已失效。", style = MyTimeText.cardBody)
    Spacer(Modifier.height(16.dp))
    // onBack is passed straight through, and the card keeps no state of its own.
    GoldenPillButton("去登录", onClick = onBack, modifier = Modifier.fillMaxWidth())
}
