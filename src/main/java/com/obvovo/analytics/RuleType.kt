package com.obvovo.analytics

/**
 * RuleType：分析中心使用的规则类型枚举。
 */
enum class RuleType {
    /** 基础规则：每日使用时长上限。 */
    BASIC_DAILY_LIMIT,

    /** 时间段规则：指定时间段内禁止使用。 */
    TIME_WINDOW,

    /** 工作日固定时间段规则。 */
    WEEKDAY_SCHEDULE,

    /** 深度专注时段。 */
    FOCUS_SESSION,

    /** 夜间防护。 */
    NIGHT_PROTECTION
}
