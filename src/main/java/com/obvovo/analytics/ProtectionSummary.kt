package com.obvovo.analytics

import java.time.LocalDate

/**
 * ProtectionSummary：分析中心所需的防护统计值。
 *
 * 字段含义：
 * - total：总防护次数
 * - today：今日防护次数
 * - yesterday：昨日防护次数
 * - last7Days：最近 7 天每日防护次数
 * - last30Days：最近 30 天每日防护次数
 * - appToday/last7/last30：按 App 维度（packageName → 次数）
 * - protectedDays：有过防护的天数
 * - streakDays：连续防护天数
 */
data class ProtectionSummary(
    val total: Int,
    val today: Int,
    val yesterday: Int,
    val last7Days: Map<LocalDate, Int>,
    val last30Days: Map<LocalDate, Int>,
    val appToday: Map<String, Int>,
    val appLast7Days: Map<String, Int>,
    val appLast30Days: Map<String, Int>,
    val protectedDays: Int,
    val streakDays: Int
)
