/*
 * Lays out the profile screen's main column: back link, header, membership card, avatar and
 * nickname card, settings rows and a logout button. It reads the auth snapshot and nickname for
 * display. It passes the same mutable states down to the card content, so edits made there redraw
 * this column. The logout button only sets confirmLogout; loggingOut and confirmLogout are the
 * same flags that logoutAndNotify resets when it finishes.
 */
package com.obvovo.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.net.AuthStore
import com.obvovo.profile.AvatarKind
import com.obvovo.profile.NicknamePolicy

@Composable
internal fun ColumnScope.ProfileMainColumn(
    onBack: () -> Unit,
    onOpenVip: () -> Unit,
    auth: State<AuthStore.Snapshot>,
    nickname: MutableState<String?>,
    context: Context,
    pickerOpen: MutableState<Boolean>,
    avatarKind: MutableState<AvatarKind>,
    presetId: MutableState<String?>,
    draft: MutableState<String>,
    message: MutableState<String?>,
    nicknameDialog: MutableState<Boolean>,
    photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    onOpenSecurity: () -> Unit,
    onOpenTheme: () -> Unit,
    loggingOut: MutableState<Boolean>,
    confirmLogout: MutableState<Boolean>,
) {
    GoldenTextAction("‹ 返回", onBack)
    Spacer(Modifier.height(4.dp))
    ScreenHeader(title = "账号与会员")
    Spacer(Modifier.height(16.dp))
    // The card reads auth.value during composition, so membership, expiry and the shown name
    // redraw when the snapshot or nickname changes. The name comes from NicknamePolicy, given a
    // possibly null nickname and the account username.
    MembershipHeroCard(
        membership = auth.value.membership,
        expireAt = auth.value.vipExpireAt,
        publicName = NicknamePolicy.displayName(nickname.value, auth.value.username),
        onOpenVip = onOpenVip,
    )
    Spacer(Modifier.height(18.dp))
    GoldenCard {
        // ProfileScreenGoldenCardContent returns a function, which is invoked at once with this
        // card's receiver. It shares the caller's states rather than copies, so its changes appear
        // elsewhere on the screen.
        ProfileScreenGoldenCardContent(
            context = context,
            pickerOpen = pickerOpen,
            avatarKind = avatarKind,
            presetId = presetId,
            nickname = nickname,
            auth = auth,
            draft = draft,
            message = message,
            nicknameDialog = nicknameDialog,
            photoPicker = photoPicker,
        )(this)
    }
    Spacer(Modifier.height(14.dp))
    GoldenCard {
        MineRow(
            title = "账号与安全",
            subtitle = "账号、邮箱与密码",
            onClick = onOpenSecurity,
        )
        Spacer(Modifier.height(4.dp))
        // The subtitle reads the current theme id on each composition to name the active theme.
        MineRow(
            title = "外观与主题",
            subtitle = "当前主题：${ThemeCatalog.of(MyTimeColors.themeId).name}",
            onClick = onOpenTheme,
        )
    }
    Spacer(Modifier.height(22.dp))
    // While loggingOut is true, the button is disabled and shows the in-progress label, so a
    // second confirmation cannot be raised mid-logout.
    OutlinedQuietButton(
        text = if (loggingOut.value) "退出中…" else "退出登录",
        modifier = Modifier.fillMaxWidth(),
        enabled = !loggingOut.value,
        onClick = { confirmLogout.value = true },
    )
    Spacer(Modifier.height(80.dp))
}
