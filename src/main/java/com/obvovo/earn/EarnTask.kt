/*
 * Describes an earnable task, with its target duration and its reward both counted in seconds.
 */
package com.obvovo.earn

data class EarnTask(
    val id: String,
    val title: String,
    val earnType: EarnActivityType,
    val targetDurationSeconds: Long,
    val rewardSeconds: Long,
    val enabled: Boolean = true,
    val createdAt: Long
)
