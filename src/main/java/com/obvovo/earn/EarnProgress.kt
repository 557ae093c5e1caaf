package com.obvovo.earn

/**
 * Completion progress for an activity eligible for an Earn reward.
 *
 * @property type activity category.
 * @property activeSeconds active time in seconds.
 * @property completed whether the activity has been completed.
 * @property rewardSeconds seconds granted when the completion qualifies.
 * @property taskId task identifier used with [completionId] for the claim reference.
 * @property completionId identifier for one completion event.
 */
data class EarnProgress(
    val type: EarnActivityType,
    val activeSeconds: Long = 0,
    val completed: Boolean = false,
    val rewardSeconds: Long = 0,
    val taskId: String = type.name,
    val completionId: String = "$taskId:$activeSeconds",
) {
    /**
     * With defaults, taskId is the type name and completionId is taskId plus activeSeconds, e.g.
     * READING and 120 give "READING:READING:120".
     */
    fun claimReferenceId(): String = "$taskId:$completionId"
}
