/*
 * Stores the local user profile. The nickname and the avatar choice live in one private
 * SharedPreferences file, and a photo avatar is a JPEG under filesDir/profile. The write methods
 * update the preferences with the asynchronous apply(). avatarKind checks that the stored choice
 * is still usable before returning it. A PHOTO kind is recorded only after the file has been
 * renamed into place, and loadPhotoBitmap reads that same file.
 */
package com.obvovo.profile

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import java.io.File

/**
 * 本机用户资料基础设施。
 *
 * SharedPreferences 只保存昵称与头像选择；头像照片是 App 私有目录下的 JPEG 文件。
 */
object UserProfileStore {

    private const val TAG = "UserProfileStore"

    /**
     * Every accessor opens the preferences by this name, so changing it opens a different, empty
     * file.
     */
    private const val PREFS = "mytime_user_profile_v1"
    private const val KEY_NICKNAME = "nickname"
    private const val KEY_AVATAR_KIND = "avatar_kind"
    private const val KEY_AVATAR_PRESET = "avatar_preset"
    private const val AVATAR_DIR = "profile"
    private const val AVATAR_FILE = "avatar.jpg"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A blank stored value is reported as null, so callers get either null or non-blank text.
     */
    fun nickname(context: Context): String? =
        prefs(context).getString(KEY_NICKNAME, null)?.takeIf { it.isNotBlank() }

    fun saveNickname(context: Context, raw: String?) {
        // Only the nickname field of the validation result is kept. A null there removes the key
        // instead of storing an empty value.
        val saved = NicknamePolicy.validate(raw).nickname
        prefs(context).edit().apply {
            if (saved == null) remove(KEY_NICKNAME) else putString(KEY_NICKNAME, saved)
        }.apply()
    }

    fun avatarKind(context: Context): AvatarKind {
        // With no stored kind the result is DEFAULT. A stored string that matches no AvatarKind
        // constant makes valueOf throw, and runCatching turns that into DEFAULT as well.
        val persisted = prefs(context).getString(KEY_AVATAR_KIND, null)
            ?: return AvatarKind.DEFAULT
        val kind = runCatching { AvatarKind.valueOf(persisted) }
            .getOrDefault(AvatarKind.DEFAULT)
        // 照片文件已不存在或预设未知时，回落到默认头像。
        return when {
            kind == AvatarKind.PHOTO && !photoFile(context).exists() -> AvatarKind.DEFAULT
            kind == AvatarKind.PRESET && !AvatarCatalog.isKnown(presetId(context)) ->
                AvatarKind.DEFAULT
            else -> kind
        }
    }

    fun presetId(context: Context): String? =
        prefs(context).getString(KEY_AVATAR_PRESET, null)

    fun photoFile(context: Context): File =
        File(File(context.filesDir, AVATAR_DIR), AVATAR_FILE)

    fun hasPhoto(context: Context): Boolean = photoFile(context).exists()

    fun savePreset(context: Context, presetId: String) {
        // An unknown preset id is ignored silently, and the previous avatar choice stays in place.
        if (!AvatarCatalog.isKnown(presetId)) return
        prefs(context).edit()
            .putString(KEY_AVATAR_KIND, AvatarKind.PRESET.name)
            .putString(KEY_AVATAR_PRESET, presetId)
            .apply()
    }

    fun savePhoto(context: Context, sourceBytes: ByteArray): Boolean {
        // A null from the crop step means the bytes could not become a JPEG, so nothing is
        // written.
        val normalized = AvatarImage.squareCropJpeg(sourceBytes) ?: return false
        return runCatching {
            val dir = File(context.filesDir, AVATAR_DIR)
            if (!dir.exists() && !dir.mkdirs()) return@runCatching false
            // 先写临时文件再 rename，避免写到一半被杀时读到半截 JPEG。
            val tmp = File(dir, "$AVATAR_FILE.tmp")
            tmp.writeBytes(normalized)
            val target = File(dir, AVATAR_FILE)
            // The old avatar is deleted before the rename. If that delete fails, the save stops
            // with false and the existing file is kept.
            if (target.exists() && !target.delete()) return@runCatching false
            // The kind switches to PHOTO only when the rename succeeds, so a failed save leaves
            // the earlier kind stored. Any stored preset id is left as it is.
            tmp.renameTo(target).also { if (it) prefs(context).edit().putString(KEY_AVATAR_KIND, AvatarKind.PHOTO.name).apply() }
        }.onFailure {
            Log.w(TAG, "保存头像失败: ${it.message}")
        }.getOrDefault(false)
    }

    fun clearAvatar(context: Context) {
        prefs(context).edit()
            .putString(KEY_AVATAR_KIND, AvatarKind.DEFAULT.name)
            .remove(KEY_AVATAR_PRESET)
            .apply()
        // The file is deleted only after the preferences are reset. A delete failure is ignored
        // because avatarKind no longer reads PHOTO.
        runCatching { photoFile(context).delete() }
    }

    /** 先只读尺寸，尺寸有效才解码完整图片；任何失败都返回 null。 */
    fun loadPhotoBitmap(context: Context): Bitmap? {
        val file = photoFile(context)
        if (!file.exists()) return null
        return runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, bounds)
            // If the bounds pass leaves a non-positive width or height, the file is treated as
            // unreadable. The method then returns null without decoding the full image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
            BitmapFactory.decodeFile(file.absolutePath)
        }.getOrNull()
    }
}
