/*
 * Holds a fixed list of colour presets for letter avatars and resolves ids, initials and labels
 * against it. Lookups by id fall back to the first preset, so a null or unknown id still yields a
 * usable preset. The initial passes through NicknamePolicy.validate, so an invalid nickname falls
 * back to the username.
 */
package com.obvovo.profile

/**
 * 内置字母头像预设注册表：用色块 + 名字首字呈现头像。
 */
object AvatarCatalog {
    val presets: List<AvatarPreset> = listOf(
        AvatarPreset("warm", "暖金", 0xFFE7D6C0, 0xFF6B4E2E),
        AvatarPreset("forest", "苔绿", 0xFFD7E4D9, 0xFF345542),
        AvatarPreset("ocean", "海盐", 0xFFD6E4EC, 0xFF2F4F5E),
        AvatarPreset("clay", "陶土", 0xFFEFD9D2, 0xFF7A3F31),
        AvatarPreset("stone", "青石", 0xFFDFE2E6, 0xFF3F464E),
        AvatarPreset("lavender", "藕荷", 0xFFE4DEEE, 0xFF4C3F68),
        AvatarPreset("sand", "沙棕", 0xFFE9DFCE, 0xFF5C4A2E),
        AvatarPreset("rose", "玫瑰灰", 0xFFF0DEE2, 0xFF6E3B47),
    )

    /**
     * This is also the preset that of() falls back to; the list must stay non-empty or first()
     * throws.
     */
    val defaultId: String = presets.first().id

    /** 解析预设；未知 id 降级到第一个预设。 */
    fun of(id: String?): AvatarPreset = presets.firstOrNull { it.id == id } ?: presets.first()

    /** id 是否属于内置预设。 */
    fun isKnown(id: String?): Boolean = id != null && presets.any { it.id == id }

    /**
     * 头像首字来源: 优先有效昵称，回退 username。
     *
     * 没有可用文字时固定 `M`。
     */
    fun initial(nickname: String?, username: String?): String {
        // An invalid nickname validates to a null nickname, so the username is used instead; a
        // blank username also falls through.
        val source = NicknamePolicy.validate(nickname).nickname
            ?: username?.takeIf { it.isNotBlank() }
        if (source.isNullOrBlank()) return "M"
        // The first code point is taken rather than the first char, so a surrogate pair such as an
        // emoji stays whole.
        return String(Character.toChars(source.codePointAt(0))).uppercase()
    }

    fun labelOf(kind: AvatarKind, presetId: String?): String = when (kind) {
        AvatarKind.DEFAULT -> "默认头像"
        AvatarKind.PRESET -> of(presetId).label
        AvatarKind.PHOTO -> "本机照片"
    }
}
