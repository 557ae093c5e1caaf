@file:JvmName("MedalEvaluatorKt")

package com.obvovo.medal

import java.util.concurrent.TimeUnit

/** 勋章用时间格式化（中文），如 "52小时35分"。 */
fun formatFactDuration(totalSeconds: Long): String {
    val s = totalSeconds.coerceAtLeast(0)
    val h = TimeUnit.SECONDS.toHours(s)
    // Minutes left after whole hours, e.g. 3700 s gives h=1, m=61-60=1, "1小时1分". Under a minute
    // falls back to seconds.
    val m = TimeUnit.SECONDS.toMinutes(s) - TimeUnit.HOURS.toMinutes(h)
    return when {
        h > 0 && m > 0 -> "${h}小时${m}分"
        h > 0 -> "${h}小时"
        m > 0 -> "${m}分"
        else -> "${s}秒"
    }
}
