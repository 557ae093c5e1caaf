/*
 * Holds one medal's current value against its target, with stored unlock state, for rendering
 * progress.
 */
package com.obvovo.medal

data class MedalEvaluation(
    val definition: MedalDefinition,
    val current: Long,
    val target: Long,
    val unlocked: Boolean,
    val unlockedAt: Long?,
) {
    /** 0..1，1 = 已达成（用于进度条） */
    val ratio: Float
        get() = if (target <= 0) 1f else minOf(current, target).toFloat() / target.toFloat()
    /**
     * Uses only the raw value, not unlocked, so a stored unlock below target still reads false
     * here.
     */
    val isComplete: Boolean get() = current >= target
}
