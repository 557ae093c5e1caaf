package com.obvovo.medal

/**
 * COUNT is compared against thresholdCount. Both seconds metrics use thresholdSeconds.
 */
enum class MedalMetric {
    COUNT,              // 次数：thresholdCount 次
    SECONDS,            // 某项目（targetType）累计有效秒
    REALWORLD_SECONDS,  // 所有现实活动累计有效秒
}
