/*
 * Lists the selectable color themes in display order and resolves a ThemeId to its option.
 */
package com.obvovo.ui

/**
 * 全部可选配色主题。
 */
object ThemeCatalog {
    val options: List<ThemeOption> = listOf(
        ThemeOption(ThemeId.MYTIME_PURPLE, "MyTime 紫", "经典 · 默认", isDefault = true),
        ThemeOption(ThemeId.FOREST_GREEN, "森林绿", "自然 · 专注"),
        ThemeOption(ThemeId.SUNRISE_ORANGE, "晨曦橙", "温暖 · 活力"),
        ThemeOption(ThemeId.OCEAN_BLUE, "海盐蓝", "安静 · 清醒"),
        ThemeOption(ThemeId.DEEP_BLUE, "深海蓝", "沉稳 · 克制"),
        ThemeOption(ThemeId.TEAL, "青瓷", "清爽 · 平衡"),
        ThemeOption(ThemeId.ROSE, "玫瑰灰", "柔和 · 温度"),
        ThemeOption(ThemeId.WARM_SAND, "暖沙", "质感 · 安静"),
        ThemeOption(ThemeId.GRAPHITE, "石墨", "中性 · 极简"),
        ThemeOption(ThemeId.SOFT_LAVENDER, "藕荷", "轻盈 · 温和"),
    )

    /**
     * Matches the one option flagged isDefault and is what ThemeRepository falls back to.
     */
    val default: ThemeId = ThemeId.MYTIME_PURPLE

    /**
     * Throws if no option carries the id; every ThemeId currently has one.
     */
    fun of(id: ThemeId): ThemeOption = options.first { it.id == id }
}
