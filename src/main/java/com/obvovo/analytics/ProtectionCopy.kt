/*
 * Picks a progress message: zero total days comes first, then streaks of at least 30, 7 or 3 days.
 */
package com.obvovo.analytics

object ProtectionCopy {
    fun progress(streak: Int, totalDays: Int): String = when {
        totalDays == 0 -> "保护开始后，你的成果会出现在这里。"
        streak >= 30 -> "一个月了，你已经建立了稳定的边界。"
        streak >= 7 -> "一周了，坚持开始变成习惯。"
        streak >= 3 -> "连续 $streak 天，你正在建立自己的节奏。"
        else -> "第一次把时间留给了自己。"
    }
}
