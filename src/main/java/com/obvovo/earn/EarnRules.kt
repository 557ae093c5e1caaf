package com.obvovo.earn

object EarnRules {
    /**
     * Computes the reward for completed activity progress.
     *
     * Ruleset:
     * - Returns rewardSeconds when progress.completed is true, else 0.
     *
     * @param progress activity completion progress.
     * @return completion reward in seconds, or zero when not completed.
     */
    fun rewardFor(progress: EarnProgress): Long {
        // The sign of rewardSeconds is not checked here; callers pair this with isValid.
        return if (progress.completed) progress.rewardSeconds else 0L
    }

    /**
     * Validates progress for an Earn grant.
     *
     * Rules:
     * - Must be completed.
     * - rewardSeconds must be positive.
     * - activeSeconds must be non-negative.
     *
     * @param progress activity completion progress.
     * @return true when the progress is eligible for an Earn grant.
     */
    fun isValid(progress: EarnProgress): Boolean {
        // Zero activeSeconds still qualifies; a completed negative reward fails here even though
        // rewardFor returns it.
        return progress.completed && progress.rewardSeconds > 0L && progress.activeSeconds >= 0L
    }
}
