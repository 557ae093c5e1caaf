/*
 * Formats and logs one info line per reminder time event, pairing the raw epoch millis with a
 * local wall-clock rendering so the two can be compared. The kind constants label each line.
 */
package com.obvovo.reminder

import android.util.Log
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * 排查「定时提醒到期时间」链路用的 wall-clock 日志（adb logcat -s MyTimeReminder:I）。
 */
object ReminderTrace {
    const val TAG = "MyTimeReminder"

    const val USER_SELECTED_TIME = "USER_SELECTED_TIME"
    const val EDITOR_DISPLAY_TIME = "EDITOR_DISPLAY_TIME"
    const val SCHEDULED_TRIGGER_TIME = "SCHEDULED_TRIGGER_TIME"
    const val ACTUAL_TRIGGER_TIME = "ACTUAL_TRIGGER_TIME"

    const val DB_SAVED_TIME = "DB_SAVED_TIME"
    const val DB_RELOADED_TIME = "DB_RELOADED_TIME"

    private val WALL: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS")

    fun wallClock(millis: Long?, zone: ZoneId = ZoneId.systemDefault()): String {
        // Null, zero and negative values print as a dash instead of a date at or before the epoch.
        if (millis == null || millis <= 0L) return "-"
        return WALL.format(
            LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone)
        )
    }

    fun line(kind: String, reminderId: String, atMillis: Long?, extra: String = ""): String {
        val wall = wallClock(atMillis)
        val tail = if (extra.isBlank()) "" else " $extra"
        return "$kind id=$reminderId millis=$atMillis at=$wall$tail"
    }

    fun emit(kind: String, reminderId: String, atMillis: Long?, extra: String = "") {
        // Any throwable from formatting or logging is caught and dropped, so emit does not throw
        // to its caller.
        runCatching { Log.i(TAG, line(kind, reminderId, atMillis, extra)) }
    }
}
