/*
 * UI model for one earn task, combining duration and reward seconds with its types, medal visual
 * key and an enabled flag that defaults to true.
 */
package com.obvovo.ui

import com.obvovo.activity.ActivityType
import com.obvovo.earn.EarnActivityType
import com.obvovo.medal.MedalVisualKey

internal data class EarnUiTask(
    val id: String,
    val title: String,
    val subtitle: String,
    val durationSeconds: Long,
    val rewardSeconds: Long,
    val type: EarnActivityType,
    val activityType: ActivityType,
    val visualKey: MedalVisualKey,
    val enabled: Boolean = true,
)
