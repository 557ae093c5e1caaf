package com.obvovo.profile

/**
 * 字母头像预设：id、标签、背景色与前景色。`background` / `foreground`
 * 为 ARGB Long。
 */
data class AvatarPreset(
    val id: String,
    val label: String,
    val background: Long,
    val foreground: Long,
)
