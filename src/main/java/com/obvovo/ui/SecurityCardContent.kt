/*
 * Draws the account card inside a GoldenCard column: a title, then rows for username, user ID and
 * nickname. The username comes from the auth snapshot held in a Compose State, so reading it here
 * ties recomposition to that State.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.net.AuthStore
import com.obvovo.profile.NicknamePolicy
import com.obvovo.profile.UserProfileStore

/**
 * 「账号」卡内容。在 GoldenCard 的 ColumnScope 内通过 invoke 调用。
 */
internal class SecurityCardContent(
    private val context: Context,
    private val auth: State<AuthStore.Snapshot>,
) {
    @Composable
    operator fun invoke(goldenCard: ColumnScope) {
        Text("账号", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(4.dp))
        // When the snapshot has no username, the row shows placeholder text instead.
        SecurityRow("账号", auth.value.username ?: "未登录")
        SecurityRow("用户 ID", AuthStore.userId() ?: "-")
        // The stored nickname and the snapshot username both go to NicknamePolicy.displayName,
        // which decides the shown name.
        SecurityRow(
            "昵称",
            NicknamePolicy.displayName(UserProfileStore.nickname(context), auth.value.username),
        )
    }
}
