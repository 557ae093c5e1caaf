/*
 * Holds the reminder rules that need no Android types: text normalization and limits, conversion
 * between a draft (day offset, hour, minute) and epoch milliseconds, status checks, list views, a
 * three-way split of reminders into schedule, expire and keep lists, integer ids for alarms and
 * notifications, and display strings. Most functions take the current time as a Long `now`.
 * draftToMillis and the existing-reminder branch of draftFrom instead read today's date from the
 * system clock in the given zone. requestCode and notificationId return the same value for the
 * same id.
 */
package com.obvovo.reminder

import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * 用户智能提醒 — 纯逻辑策略（无 Android 依赖，可单测）。
 *
 * 封装：
 *  - 文本规范化与校验（1-60 字）
 *  - 草稿 ↔ 绝对时间的换算
 *  - 状态转移（终态判断 / 稍后一次性延后）
 *  - 调度顺延计划（重排未来、过期超宽限的、保留终态）
 *  - 与 AlarmManager / NotificationManager 交互用的确定性 ID 派生
 */
object ReminderPolicy {

    /** 文本上限（含）。 */
    const val TEXT_MAX = 60

    /** 稍后一次性默认顺延分钟数。 */
    const val SNOOZE_MINUTES = 10L

    /** 错过过期宽限：超过这么久才补做的提醒直接过期。 */
    const val EXPIRY_GRACE_HOURS = 24L

    /** 可提前设置的最多天数。 */
    const val MAX_AHEAD_DAYS = 30L

    /** 可关联的固定活动方案。 */
    val LINKED_ACTIVITIES = listOf("focus-25", "study-45", "exercise-30")

    /** 规范化：trim + 折叠内部多空白为单空格。 */
    fun normalizeText(raw: String?): String =
        (raw ?: "").trim().replace(Regex("\\s+"), " ")

    /** 文本是否合法（1-60 字，规范化后）。 */
    fun isValidText(raw: String?): Boolean {
        // Length is measured after whitespace collapsing, so "  a   b " counts as 3 chars ("a b").
        // Length is in UTF-16 units.
        val t = normalizeText(raw)
        return t.isNotEmpty() && t.length <= TEXT_MAX
    }

    /**
     * 草稿校验。返回错误文案；null 表示可保存。
     * @param now 当前时间（Unix 毫秒）。提醒时间必须晚于 now 且不超过 [MAX_AHEAD_DAYS]。
     */
    fun validate(text: String?, atMillis: Long, now: Long): String? {
        val t = normalizeText(text)
        // Text errors are reported before time errors, so an empty text with a past time returns
        // only the text message.
        return when {
            t.isEmpty() -> "请写一句提醒内容"
            t.length > TEXT_MAX -> "提醒内容最多 $TEXT_MAX 个字"
            atMillis <= now -> "提醒时间需要晚于现在"
            // 30 days is 2,592,000,000 ms, computed in Long. A time exactly 30 days ahead passes,
            // and one millisecond later fails.
            atMillis - now > MAX_AHEAD_DAYS * 24L * 60L * 60L * 1000L ->
                "提醒时间最多提前 $MAX_AHEAD_DAYS 天"
            else -> null
        }
    }

    // ---- 草稿 ↔ 绝对时间 ----

    /**
     * 新建草稿的默认值：当前时刻 + 1 小时，分钟向下对齐到 5 分钟；
     * 已有提醒则按其时间还原草稿。
     */
    fun draftFrom(existing: Reminder?, now: Long, zone: ZoneId = ZoneId.systemDefault()): ReminderDraft =
        if (existing == null) {
            // The hour is added in zone-aware arithmetic. At 23:30 the result falls on the next
            // date, so dayOffset becomes 1.
            val next = Instant.ofEpochMilli(now).atZone(zone).plusHours(1)
            ReminderDraft(
                dayOffset = ChronoUnit.DAYS.between(Instant.ofEpochMilli(now).atZone(zone).toLocalDate(), next.toLocalDate()).toInt(),
                hour = next.hour,
                minute = (next.minute / 5) * 5   // 对齐到 5 分钟
            )
        } else {
            val z = Instant.ofEpochMilli(existing.atMillis).atZone(zone)
            // Today comes from the system clock, not from `now`.
            val today = LocalDate.now(zone)
            // dayOffset is clamped at 0. A reminder from an earlier day reopens as today with its
            // old hour and minute.
            ReminderDraft(
                text = existing.text,
                dayOffset = ChronoUnit.DAYS.between(today, z.toLocalDate()).coerceAtLeast(0L).toInt(),
                hour = z.hour,
                minute = z.minute,
                sound = existing.sound,
                vibrate = existing.vibrate,
                linkedActivity = existing.linkedActivity
            )
        }

    /** 草稿 → 绝对毫秒（按目标时区、日期偏移求值）。 */
    fun draftToMillis(draft: ReminderDraft, zone: ZoneId = ZoneId.systemDefault()): Long {
        // Today's date is read at call time. A draft edited just before midnight and saved just
        // after it resolves one day later. Per java.time rules, a local time inside a DST gap is
        // shifted forward, and one inside an overlap takes the earlier offset.
        val date = LocalDate.now(zone).plusDays(draft.dayOffset.toLong())
        return date.atTime(LocalTime.of(draft.hour, draft.minute)).atZone(zone).toInstant().toEpochMilli()
    }

    // ---- 状态 ----

    fun isTerminal(status: ReminderStatus): Boolean =
        status == ReminderStatus.COMPLETED || status == ReminderStatus.DISMISSED ||
            status == ReminderStatus.EXPIRED

    /** 是否仍应处于“已调度未来”。 */
    fun shouldSchedule(status: ReminderStatus): Boolean =
        status == ReminderStatus.SCHEDULED

    /** 稍后一次性延后后的新触发墙钟。 */
    fun snoozeUntil(now: Long, minutes: Long = SNOOZE_MINUTES): Long =
        now + minutes * 60_000L

    // ---- 视图 ----

    /** 当前应触发/应显示为到期的条目（已调度且时间已到）。 */
    fun due(reminders: List<Reminder>, now: Long): List<Reminder> =
        reminders.filter { it.status == ReminderStatus.SCHEDULED && it.atMillis <= now }

    /** 未来区：未终态、未过期，按提醒时间升序。 */
    fun upcoming(reminders: List<Reminder>, now: Long): List<Reminder> =
        reminders.filter { !it.isTerminal && it.status != ReminderStatus.EXPIRED }
            .sortedBy { it.atMillis }

    // ---- 调度顺延计划（纯函数）----

    /**
     * 重排计划：把“未来”（含宽限内错过的）重新排程、把“错过已超宽限”的直接过期、
     * “终态”原样保留。
     */
    fun reschedulePlan(reminders: List<Reminder>, now: Long): ReminderReschedulePlan {
        // 24 hours is 86,400,000 ms. With now at 10:00, a non-terminal reminder due at 10:00
        // yesterday or later is rescheduled, and one due earlier is expired.
        val graceCutoff = now - EXPIRY_GRACE_HOURS * 3_600_000L
        val toSchedule = ArrayList<Reminder>()
        val toExpire = ArrayList<Reminder>()
        val untouched = ArrayList<Reminder>()
        for (r in reminders) {
            when {
                // Terminal entries are checked first, so an old completed reminder is kept as is,
                // never expired.
                r.isTerminal -> untouched.add(r)
                r.atMillis >= graceCutoff -> toSchedule.add(r)
                else -> toExpire.add(r.copy(status = ReminderStatus.EXPIRED, settledAt = now))
            }
        }
        // toExpire keeps input order. The other two lists are re-sorted.
        return ReminderReschedulePlan(
            toSchedule = toSchedule.sortedBy { it.atMillis },
            toExpire = toExpire,
            untouched = untouched.sortedByDescending { it.atMillis }
        )
    }

    // ---- 确定性 ID 派生（Alarm / Notification）----

    /**
     * PendingIntent 的 requestCode。用稳定 hash 派生，保证同一提醒
     * 始终映射到同一个非负 requestCode。
     */
    fun requestCode(id: String): Int = id.hashCode() and 0x7fffffff

    /** 通知 id（与 requestCode 同源，便于一一对应、可精确 cancel）。 */
    fun notificationId(id: String): Int = requestCode(id)

    /** 生成一个与现有 id 不冲突的新 id（前缀 + 毫秒戳，冲突时追加序号）。 */
    fun newId(now: Long, existing: Collection<Reminder>): String {
        // With now = 5000, the first candidate is "rm:5000". If taken, the loop tries "rm:5000:1",
        // then "rm:5000:2".
        var candidate = "rm:$now"
        var n = 1
        // Each attempt scans the whole collection.
        while (existing.any { it.id == candidate }) {
            candidate = "rm:$now:$n"; n++
        }
        return candidate
    }

    // ---- 展示格式化 ----

    private val TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
    /**
     * No zero padding: March 7 formats as "3月7日".
     */
    private val DATE_FORMAT = DateTimeFormatter.ofPattern("M月d日")

    /** "HH:mm"（24 小时制），按目标时区。 */
    fun formatTime(atMillis: Long, zone: ZoneId = ZoneId.systemDefault()): String =
        Instant.ofEpochMilli(atMillis).atZone(zone).format(TIME_FORMAT)

    /**
     * 相对日期 + 时间："今天 HH:mm" / "明天 HH:mm" / "昨天 HH:mm" / "M月d日 HH:mm"。
     * 所有日期比较基于同一个 [zone]。
     */
    fun formatWhen(atMillis: Long, now: Long, zone: ZoneId = ZoneId.systemDefault()): String {
        val at = Instant.ofEpochMilli(atMillis).atZone(zone)
        // Both dates come from the same zone, so the labels follow that zone's midnight.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val day = at.toLocalDate()
        // Matching uses LocalDate equality. A reminder two days ahead falls through to the
        // month-day form.
        val label = when (day) {
            today -> "今天"
            today.plusDays(1) -> "明天"
            today.minusDays(1) -> "昨天"
            else -> day.format(DATE_FORMAT)
        }
        return "$label ${at.format(TIME_FORMAT)}"
    }

    /** 剩余倒计时（只读，不影响触发）："还有 2 小时 10 分" / "已经到点" 等。 */
    fun formatCountdown(atMillis: Long, now: Long): String {
        val diff = atMillis - now
        // A zero or negative gap means the time has been reached.
        if (diff <= 0L) return "已经到点"
        // Integer division floors the value: 59,999 ms gives 0, which is "不到 1 分钟".
        val minutes = diff / 60_000L
        return when {
            minutes < 1L -> "不到 1 分钟"
            minutes < 60L -> "还有 $minutes 分钟"
            // 130 minutes gives "还有 2 小时 10 分". At 1440 minutes or more, only whole days are
            // shown, so 1500 minutes is "还有 1 天".
            minutes < 24 * 60L -> "还有 ${minutes / 60} 小时 ${minutes % 60} 分"
            else -> "还有 ${minutes / (24 * 60)} 天"
        }
    }
}
