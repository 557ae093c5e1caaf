/*
 * Holds one medal's identity, display text, look, tier, metric and unlock threshold.
 */
package com.obvovo.medal

import com.obvovo.activity.ActivityType

/**
 * Defaults are a null targetType and zero for both thresholds.
 */
data class MedalDefinition(
    val id: String,
    val category: MedalCategory,
    val title: String,
    val description: String,
    val visualKey: MedalVisualKey,
    val tier: MedalTier,
    val metric: MedalMetric,
    val targetType: ActivityType? = null,
    val thresholdSeconds: Long = 0L,
    val thresholdCount: Int = 0,
)
