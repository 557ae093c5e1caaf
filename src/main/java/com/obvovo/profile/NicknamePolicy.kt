/*
 * Trims a nickname and checks it in a fixed order: empty, control characters, invisible or
 * direction characters, then length. It returns the first failure with its message. displayName
 * and AvatarCatalog.initial use only a validated nickname, falling back to the username.
 */
package com.obvovo.profile

/**
 * 昵称的本地校验与展示兜底。
 *
 * 规则：trim 后不超过 [MAX] 个字符（按 UTF-16 长度计），拒零宽 / 方向控制字符，
 * 拒控制字符。空或 null 视为未设置昵称。
 */
object NicknamePolicy {
    const val MAX = 24
    private val CONTROL = Regex("[\\u0000-\\u001F\\u007F]")
    private val INVISIBLE = Regex(
        "[\\u200B-\\u200F\\u202A-\\u202E\\u2066-\\u2069\\uFEFF]",
    )

    fun validate(raw: String?): NicknameValidation {
        if (raw == null) return NicknameValidation(true, null)
        val nickname = raw.trim()
        if (nickname.isEmpty()) return NicknameValidation(true, null)
        if (CONTROL.containsMatchIn(nickname)) {
            return NicknameValidation(false, null, "昵称不能包含换行或控制字符")
        }
        if (INVISIBLE.containsMatchIn(nickname)) {
            return NicknameValidation(false, null, "昵称包含不可见字符，请重新输入")
        }
        // Length counts UTF-16 units, so an emoji made of a surrogate pair uses two of the 24.
        if (nickname.length > MAX) {
            return NicknameValidation(false, null, "昵称最多 24 个字符")
        }
        return NicknameValidation(true, nickname)
    }

    fun isValid(raw: String?): Boolean = validate(raw).ok

    fun displayName(nickname: String?, username: String?): String =
        validate(nickname).nickname ?: username?.takeIf { it.isNotBlank() } ?: "MyTime 用户"
}
