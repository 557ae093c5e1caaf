/*
 * Renders the profile part of a card: an avatar row, a nickname row and, when expanded, an inline
 * avatar picker. All state lives in the MutableState holders passed in by the caller, so a tap
 * here only flips or overwrites those values, and the code that reads them reacts. Avatar changes
 * are written to UserProfileStore first. The avatar kind and preset id are then read back from it,
 * so the screen shows what the store holds. Choosing a photo only launches the system picker, and
 * its result arrives through the launcher's own callback.
 */
package com.obvovo.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvovo.net.AuthStore
import com.obvovo.profile.AvatarKind

/**
 * Keeps no state of its own beyond these references. Each holder is written here and read by
 * whatever else the caller hands it to.
 */
internal class ProfileScreenGoldenCardContent(
    private val context: Context,
    private val pickerOpen: MutableState<Boolean>,
    private val avatarKind: MutableState<AvatarKind>,
    private val presetId: MutableState<String?>,
    private val nickname: MutableState<String?>,
    private val auth: State<AuthStore.Snapshot>,
    private val draft: MutableState<String>,
    private val message: MutableState<String?>,
    private val nicknameDialog: MutableState<Boolean>,
    private val photoPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    @Composable
    operator fun invoke(goldenCard: ColumnScope) {
            Text("个人资料", style = MyTimeText.sectionTitle)
            Spacer(Modifier.height(4.dp))

            // Avatar row: tap opens inline picker.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { pickerOpen.value = !pickerOpen.value }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("头像", modifier = Modifier.width(64.dp), color = MyTimeColors.textSecondary, style = MyTimeText.cardBody)
                // Loads the saved photo only when the avatar kind is PHOTO and passes null
                // otherwise. The remember call is keyed on the kind, so the load reruns only when
                // the kind changes, not on every recomposition.
                val preview = remember(avatarKind.value) { if (avatarKind.value == AvatarKind.PHOTO) com.obvovo.profile.UserProfileStore.loadPhotoBitmap(context) else null }
                ProfileAvatar(
                    avatarKind = avatarKind.value,
                    presetId = presetId.value,
                    nickname = nickname.value,
                    username = auth.value.username,
                    photo = preview,
                    size = 40.dp,
                )
                Spacer(Modifier.weight(1f))
                // The label follows pickerOpen, reading as collapse while the picker is shown and
                // as change while it is hidden.
                Text(
                    if (pickerOpen.value) "收起" else "更换",
                    color = MyTimeColors.primary,
                    style = MyTimeText.caption,
                )
                Spacer(Modifier.width(6.dp))
                Text("›", color = MyTimeColors.textSecondary, fontSize = 18.sp)
            }

            // Nickname row only opens the dialog.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Seeds the dialog's edit buffer with the current nickname, or an empty
                        // string when none is set. It also clears any earlier message before the
                        // flag opens the dialog.
                        draft.value = nickname.value ?: ""
                        message.value = null
                        nicknameDialog.value = true
                    }
                    .padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("昵称", modifier = Modifier.width(64.dp), color = MyTimeColors.textSecondary, style = MyTimeText.cardBody)
                // With no nickname, a placeholder is shown in the secondary colour so it reads
                // differently from a real value.
                Text(
                    nickname.value ?: "未设置",
                    modifier = Modifier.weight(1f),
                    color = if (nickname.value == null) MyTimeColors.textSecondary else MyTimeColors.textPrimary,
                    style = MyTimeText.cardValue,
                )
                Text("›", color = MyTimeColors.textSecondary, fontSize = 18.sp)
            }

            // The picker block is composed only while pickerOpen is true. The avatar row and every
            // picker action below change that flag.
            if (pickerOpen.value) {
                Spacer(Modifier.height(12.dp))
                // The chosen id is saved first, then the preset id and kind are read back from the
                // store rather than taken from id directly. After that the picker closes and the
                // message clears.
                AvatarPresetGrid(
                    selectedId = presetId.value,
                    avatarKind = avatarKind.value,
                    onPick = { id ->
                        com.obvovo.profile.UserProfileStore.savePreset(context, id)
                        presetId.value = com.obvovo.profile.UserProfileStore.presetId(context)
                        avatarKind.value = com.obvovo.profile.UserProfileStore.avatarKind(context)
                        pickerOpen.value = false
                        message.value = null
                    },
                )
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Only launches the image-only system picker; the picked Uri is handled by the
                    // callback the launcher was registered with.
                    GoldenPillButton("从相册选择", onClick = {
                        photoPicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }, modifier = Modifier.weight(1f))
                    // Clears the stored avatar and then re-reads kind and preset id, so the row
                    // shows whatever the store reports after clearing rather than an assumed
                    // default.
                    OutlinedQuietButton("使用默认", modifier = Modifier.weight(1f), onClick = {
                        com.obvovo.profile.UserProfileStore.clearAvatar(context)
                        avatarKind.value = com.obvovo.profile.UserProfileStore.avatarKind(context)
                        presetId.value = com.obvovo.profile.UserProfileStore.presetId(context)
                        pickerOpen.value = false
                        message.value = null
                    })
                }
                Spacer(Modifier.height(8.dp))
                Text("照片会裁成方形并保存到本机，不会上传到服务器。", style = MyTimeText.caption)
            }

    }
}
