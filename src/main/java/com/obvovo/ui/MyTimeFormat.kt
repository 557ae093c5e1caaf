package com.obvovo.ui

import android.content.Context
import com.obvovo.insight.UsageStatsSource
import com.obvovo.medal.formatFactDuration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Seconds as the medal facts show them, e.g. "45秒", "12分", "1小时5分". */
fun formatDuration(seconds: Long): String = formatFactDuration(seconds)

// Same text as formatDuration(this); the JVM name keeps the two from clashing.
@JvmName("formatDurationOf")
fun Long.formatDuration(): String = formatDuration(this)

/** Remaining seconds as "mm:ss", or "h:mm:ss" from one hour up. */
fun Long.formatClock(): String {
    val s = coerceAtLeast(0L)
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%02d:%02d".format(m, sec)
}

/** A player position in milliseconds as "m:ss", or "h:mm:ss" from one hour up. */
fun formatMillisClock(ms: Long): String {
    val s = ms.coerceAtLeast(0L) / 1000
    val h = s / 3600
    val m = s % 3600 / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Usage seconds in whole minutes: "25 分钟", or "2 小时 5 分钟" from one hour up. */
fun formatUsageMinutes(seconds: Long): String {
    val minutes = seconds.coerceAtLeast(0L) / 60
    return if (minutes < 60) "$minutes 分钟" else "${minutes / 60} 小时 ${minutes % 60} 分钟"
}

/** 把 ISO 时间字符串格式化为「2024年7月12日」，解析失败时取前 10 个字符，为空时返回 "-" */
fun formatMembershipDate(raw: String?): String {
    // Instant.parse throws on null or on text it cannot read, and runCatching turns that into the
    // fallback. A stamp it does read is turned into a day in the device's time zone, so it can
    // differ from the UTC day.
    return runCatching {
        val date = Instant.parse(raw)
            .atZone(ZoneId.systemDefault())
            .toLocalDate()
        "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
    }.getOrElse { raw?.take(10) ?: "-" }
}

/**
 * ISO numbering, where 1 is Monday and 7 is Sunday. The else branch covers 7.
 */
fun weekdayCn(date: LocalDate): String = when (date.dayOfWeek.value) {
    1 -> "周一"
    2 -> "周二"
    3 -> "周三"
    4 -> "周四"
    5 -> "周五"
    6 -> "周六"
    else -> "周日"
}

fun appLabelOf(context: Context, packageName: String): String = UsageStatsSource(context).appLabel(packageName)
