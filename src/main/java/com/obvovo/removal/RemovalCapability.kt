/*
 * Removal-related capabilities, each carrying a Chinese display string in its label property.
 */
package com.obvovo.removal

enum class RemovalCapability(val label: String) {
    APP_EXIT_GUARD("MyTime 退出保护"),
    PARENT_AUTHORIZATION("家长授权"),
    COOLDOWN("解除冷静期"),
    DEVICE_ADMIN("设备管理"),
    ACCESSIBILITY_GUARD("无障碍保护"),
    SETTINGS_GUARD("系统设置保护"),
    UNINSTALL_GUARD("防卸载能力"),
    MANAGED_DEVICE("设备级管理"),
}
