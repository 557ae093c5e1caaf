/*
 * Constant names are saved as preferences, so renaming one resets saved choices to default.
 */
package com.obvovo.ui

/**
 * 全局配色 id；名称直接存入本地偏好设置。
 */
enum class ThemeId {
    MYTIME_PURPLE,
    FOREST_GREEN,
    SUNRISE_ORANGE,
    OCEAN_BLUE,
    DEEP_BLUE,
    TEAL,
    ROSE,
    WARM_SAND,
    GRAPHITE,
    SOFT_LAVENDER,
}
