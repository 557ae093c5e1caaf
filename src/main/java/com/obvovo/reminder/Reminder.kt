/*
 * Holds one locally stored reminder as an immutable value: trigger time in epoch milliseconds,
 * alert flags, lifecycle status, timestamps and snooze count. Terminal-state checks are delegated
 * to ReminderPolicy.
 */
package com.obvovo.reminder

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 本地提醒（数据层）。
 *
 * 纯不可变数据类；反序列化走 [ReminderCodec]（缺字段/脏数据容错、未知 status 降级为 SCHEDULED）。
 */
data class Reminder(
    val id: String,
    val text: String,
    val atMillis: Long,
    val sound: Boolean = true,
    val vibrate: Boolean = true,
    val linkedActivity: String? = null,
    val status: ReminderStatus = ReminderStatus.SCHEDULED,
    val createdAt: Long = 0L,
    val firedAt: Long? = null,
    val settledAt: Long? = null,
    val snoozeCount: Int = 0,
) {
    /** 当前状态是否为终态（由 [ReminderPolicy] 判定）。 */
    val isTerminal: Boolean get() = ReminderPolicy.isTerminal(status)

    /**
     * Converts atMillis to wall-clock time in the given zone, or the device default if none is
     * passed, so one instant can give different local times.
     */
    fun atLocalDateTime(zone: ZoneId = ZoneId.systemDefault()): LocalDateTime =
        LocalDateTime.ofInstant(Instant.ofEpochMilli(atMillis), zone)
}
