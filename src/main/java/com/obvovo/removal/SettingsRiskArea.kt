package com.obvovo.removal

/** The degradation signals the settings guard can report. */
enum class SettingsRiskArea(val label: String) {
    /**
     * Labels are display text only; classification and reporting compare the constants.
     */
    MYTIME_APP_INFO("MyTime 应用信息页"),
    APP_INFO_PAGE("应用信息页"),
    ACCESSIBILITY_SETTINGS("无障碍设置"),
    DEVICE_ADMIN_SETTINGS("设备管理设置"),
    BATTERY_RESTRICTION("电池与后台限制"),
    OTHER_APP_INFO("其他应用信息页")
}
