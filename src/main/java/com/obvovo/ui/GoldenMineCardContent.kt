/*
 * Renders the body of a profile card from the current auth snapshot plus locally held avatar and
 * nickname values. The snapshot is read once at the top, and it drives every branch: whether an
 * avatar or a brand badge is shown, which name is used as the title, and which caption appears
 * under it. The only side effect is loading a photo bitmap through the context, which is cached
 * per avatar kind.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.net.AuthStore
import com.obvovo.profile.AvatarKind
import com.obvovo.profile.NicknamePolicy
import com.obvovo.profile.UserProfileStore

// Profile-card body: avatar (or brand badge when logged out), name with
// membership badge, a membership caption and a trailing chevron.
@Composable
fun ColumnScope.GoldenMineCardContent(
    authState: State<AuthStore.Snapshot>,
    avatarKind: AvatarKind,
    avatarPreset: String,
    nickname: String?,
    context: Context
) {
    // Reading authState.value here subscribes this composable to the State, so each new snapshot
    // recomposes the whole card.
    val cloud = authState.value
    // goldenName is shown only in the logged-out title; when logged in, the title comes from
    // NicknamePolicy, so the username fallback here is never displayed.
    val goldenName = if (cloud.loggedIn) cloud.username ?: "已登录" else "登录 / 注册"
    val membership = cloud.membership
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        if (cloud.loggedIn) {
            ProfileAvatar(
                avatarKind = avatarKind,
                presetId = avatarPreset,
                nickname = nickname,
                username = cloud.username,
                photo = remember(avatarKind) {
                    // Because remember is keyed on avatarKind, the bitmap loads once per kind; a
                    // new photo saved under the same PHOTO kind is not reloaded until the key
                    // changes or the card leaves composition.
                    if (avatarKind == AvatarKind.PHOTO) UserProfileStore.loadPhotoBitmap(context) else null
                },
                size = 46.dp
            )
        } else {
            BrandBadge()
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, so the chevron stays at the end of
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (cloud.loggedIn) {
                        NicknamePolicy.displayName(nickname, cloud.username)
                    } else {
                        goldenName
                    },
                    style = MyTimeText.cardTitle
                )
                Spacer(Modifier.width(8.dp))
                // MembershipBadge receives the raw membership value even when logged out.
                MembershipBadge(membership)
            }
            Text(
                text = when {
                    // The logged-out check runs first, so a logged-out snapshot never reaches the
                    // membership captions; for example, membership "VIP" with loggedIn false shows
                    // the sign-in prompt.
                    !cloud.loggedIn -> "登录后同步会员与工单"
                    membership == "VIP" ->
                        "有效期至 ${formatMembershipDate(cloud.vipExpireAt)}"
                    membership == "LIFETIME" -> "MyTime 永久会员"
                    // Without a nickname, the caption also carries the @username.
                    nickname == null -> "@${cloud.username ?: ""} · 升级 VIP，解锁更多能力"
                    else -> "升级 VIP，解锁更多能力"
                },
                style = MyTimeText.caption
            )
        }
        // The chevron is plain text with no click handler attached here.
        Text(
            text = "›",
            color = MyTimeColors.textSecondary,
            fontSize = 20.sp
        )
    }
}
