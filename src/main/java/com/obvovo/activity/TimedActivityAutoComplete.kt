/*
 * Decides when a timed activity has reached its target and builds the completion text shown for
 * it.
 */
package com.obvovo.activity

object TimedActivityAutoComplete {
    fun isTimedCommitment(type: ActivityType): Boolean =
        when (type) {
            ActivityType.FOCUS,
            ActivityType.STUDY,
            ActivityType.EXERCISE -> true
            ActivityType.READING,
            ActivityType.LISTENING -> false
        }

    /**
     * True only for FOCUS, STUDY or EXERCISE with a positive target that active time meets or
     * passes, and only before settlement; e.g. 1500 active against a 1500 target completes.
     */
    fun shouldAutoComplete(
        type: ActivityType,
        activeSeconds: Long,
        targetSeconds: Long,
        alreadySettled: Boolean
    ): Boolean =
        isTimedCommitment(type) &&
            targetSeconds > 0L &&
            activeSeconds >= targetSeconds &&
            !alreadySettled

    /**
     * Same check without the settled flag, so an early exit still counts once the target is met.
     */
    fun earlyExitStillSettles(type: ActivityType, activeSeconds: Long, targetSeconds: Long): Boolean =
        isTimedCommitment(type) && targetSeconds > 0L && activeSeconds >= targetSeconds

    fun completionHeadline(title: String, minutes: Int): String = "完成 $minutes 分钟$title"

    /**
     * Minutes come from integer division, so 90 seconds shows as 1; a zero or negative reward
     * gives an empty line.
     */
    fun completionRewardLine(rewardSeconds: Long): String =
        if (rewardSeconds > 0L) "已获得 +${rewardSeconds / 60} 分钟可用时间" else ""
}
