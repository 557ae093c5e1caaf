package com.obvovo.medal

import com.obvovo.activity.ActivityType

/**
 * 完成会话的聚合事实，是勋章评估的底座原料。
 * 只统计 status == COMPLETED。
 */
data class MedalFacts(
    val typeSeconds: Map<ActivityType, Long>,
    val typeCount: Map<ActivityType, Int>,
    val realWorldSeconds: Long,
)
