package com.obvovo.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.profile.AvatarCatalog
import com.obvovo.profile.AvatarKind
import com.obvovo.profile.NicknamePolicy
import com.obvovo.profile.UserProfileStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 账号与会员: holds the state ProfileMainColumn lays out, the photo picker and the two dialogs. */
@Composable
fun ProfileScreen(
    onBack: () -> Unit,
    onOpenVip: () -> Unit,
    onOpenSecurity: () -> Unit,
    onOpenTheme: () -> Unit,
    onLoggedOut: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth = AuthStore.state(context.applicationContext).collectAsState()
    val nickname = remember { mutableStateOf(UserProfileStore.nickname(context)) }
    val pickerOpen = remember { mutableStateOf(false) }
    val avatarKind = remember { mutableStateOf(UserProfileStore.avatarKind(context)) }
    val presetId = remember { mutableStateOf(UserProfileStore.presetId(context)) }
    val draft = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val nicknameDialog = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val loggingOut = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val saved = withContext(Dispatchers.IO) {
                val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
                bytes != null && UserProfileStore.savePhoto(context, bytes)
            }
            avatarKind.value = UserProfileStore.avatarKind(context)
            if (saved) pickerOpen.value = false
            message.value = if (saved) null else "这张照片无法使用，请换一张"
        }
    }

    MyTimePage {
        ProfileMainColumn(
            onBack, onOpenVip, auth, nickname, context, pickerOpen, avatarKind, presetId, draft, message,
            nicknameDialog, photoPicker, onOpenSecurity, onOpenTheme, loggingOut, confirmLogout,
        )
        if (!nicknameDialog.value) message.value?.let { Text(it, style = MyTimeText.caption, color = MyTimeColors.danger) }
    }

    if (nicknameDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!saving.value) nicknameDialog.value = false },
            title = { Text("昵称", style = MyTimeText.cardTitle) },
            text = {
                Column {
                    AuthTextField(draft.value, { draft.value = it }, "昵称（最多 ${NicknamePolicy.MAX} 个字符）")
                    message.value?.let { Text(it, style = MyTimeText.caption, color = MyTimeColors.danger) }
                }
            },
            confirmButton = {
                TextButton(enabled = !saving.value, onClick = {
                    saving.value = true
                    scope.launch { saveNickname(context, nickname, draft, message, nicknameDialog, saving) }
                }) { Text("保存", color = MyTimeColors.primary) }
            },
            dismissButton = {
                TextButton(enabled = !saving.value, onClick = {
                    saving.value = true
                    scope.launch { saveNicknameAndReset(context, nickname, draft, message, nicknameDialog, saving) }
                }) { Text("清除昵称", color = MyTimeColors.textSecondary) }
            },
            containerColor = MyTimeColors.card,
        )
    }

    if (confirmLogout.value) {
        ConfirmDialog(
            title = "退出登录",
            body = "退出后需要重新登录。本机的时间与记录会保留。",
            confirmText = "确认退出",
            dangerousConfirm = true,
            onDismiss = { if (!loggingOut.value) confirmLogout.value = false },
            onConfirm = {
                loggingOut.value = true
                scope.launch { logoutAndNotify(context.applicationContext, onLoggedOut, loggingOut, confirmLogout) }
            },
        )
    }
}

/**
 * Checks the draft with NicknamePolicy, sends it to the server when signed in and keeps what the
 * server answered. A blank draft clears the nickname the way the reset does.
 */
internal suspend fun saveNickname(
    context: Context,
    nickname: MutableState<String?>,
    draft: MutableState<String>,
    message: MutableState<String?>,
    nicknameDialog: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    val checked = NicknamePolicy.validate(draft.value)
    if (!checked.ok) {
        message.value = checked.error
        saving.value = false
        return
    }
    val name = checked.nickname ?: return saveNicknameAndReset(context, nickname, draft, message, nicknameDialog, saving)
    val t = AuthStore.token()
    val saved = if (t == null) name else when (val r = MyTimeApi.updateNickname(t, name)) {
        is MyTimeApi.Result.Ok -> r.data.nickname
        is MyTimeApi.Result.Err -> {
            message.value = ApiErrorCopy.text(r)
            saving.value = false
            return
        }
    }
    UserProfileStore.saveNickname(context, saved)
    nickname.value = UserProfileStore.nickname(context)
    message.value = null
    nicknameDialog.value = false
    saving.value = false
}

/** The membership summary at the top of the profile page; the whole card opens the VIP page. */
@Composable
fun MembershipHeroCard(membership: String, expireAt: String?, publicName: String, onOpenVip: () -> Unit) {
    GoldenCard(Modifier.clickable(onClick = onOpenVip)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(publicName, style = MyTimeText.cardTitle)
            Spacer(Modifier.width(8.dp))
            MembershipBadge(membership)
        }
        Spacer(Modifier.height(6.dp))
        Text(
            when (membership) {
                "VIP" -> "有效期至 ${formatMembershipDate(expireAt)}"
                "LIFETIME" -> "MyTime 永久会员"
                else -> "升级 VIP，解锁更多能力"
            },
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(8.dp))
        Text("会员中心 ›", style = MyTimeText.caption, color = MyTimeColors.primary)
    }
}

/** The AvatarCatalog presets four to a row; the current preset is ringed in the primary colour. */
@Composable
fun AvatarPresetGrid(selectedId: String?, avatarKind: AvatarKind, onPick: (String) -> Unit) {
    AvatarCatalog.presets.chunked(4).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            row.forEach { preset ->
                val selected = avatarKind == AvatarKind.PRESET && preset.id == selectedId
                Column(
                    Modifier.clickable { onPick(preset.id) }.padding(4.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .border(2.dp, if (selected) MyTimeColors.primary else Color.Transparent, CircleShape)
                            .padding(3.dp)
                            .background(Color(preset.background), CircleShape),
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(preset.label, style = MyTimeText.caption)
                }
            }
        }
    }
}
