/*
 * Declares DataStore preference keys for removal protection; each cooldown and maintenance start
 * is stored as elapsed time, wall time and boot identity, the three inputs
 * RemovalCooldownPolicy.assess compares.
 */
package com.obvovo.removal

import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.booleanPreferencesKey

/**
 * 声明式删除防护状态键。
 */
object RemovalKeys {
    // 强保护
    val STRICT_ENABLED = booleanPreferencesKey("removal_strict_enabled")
    val STRICT_ENABLED_AT = longPreferencesKey("removal_strict_enabled_at")

    // 退出冷却（声明式起点：启动时记录 elapsed + wall + 重启 identity）
    val COOLDOWN_ELAPSED = longPreferencesKey("removal_cooldown_started_elapsed")
    /**
     * Wall time at the start, used instead of elapsed time once the boot identity changes, because
     * elapsedRealtime resets on reboot.
     */
    val COOLDOWN_WALL = longPreferencesKey("removal_cooldown_started_wall")
    /**
     * Holds wallMs minus elapsedMs at the start; a gap over 10,000 ms from the current value
     * counts as a reboot.
     */
    val COOLDOWN_BOOT = longPreferencesKey("removal_cooldown_boot_identity")

    // 维护会话
    val MAINT_ELAPSED = longPreferencesKey("removal_maint_started_elapsed")
    val MAINT_WALL = longPreferencesKey("removal_maint_started_wall")
    val MAINT_BOOT = longPreferencesKey("removal_maint_boot_identity")
    val MAINT_AUTHORIZED = booleanPreferencesKey("removal_maint_authorized")

    // Device Admin 意图（用户启用过的事实）
    val DEVICE_ADMIN_REQUESTED = booleanPreferencesKey("removal_device_admin_requested")
    val DEVICE_ADMIN_EVER_ACTIVE = booleanPreferencesKey("removal_device_admin_ever_active")
}
