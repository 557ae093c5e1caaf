package com.obvovo.earn

import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityActorType

/**
 * Earn session model.
 *
 * @property id session identifier.
 * @property activityType the Earn activity (lesson/reading/focus).
 * @property taskId linked Earn task id.
 * @property startedAt epoch ms the session was created.
 * @property targetSeconds active-time target that must be reached before completion.
 * @property rewardSeconds reward granted on completion.
 * @property activeStartedElapsedRealtime elapsedRealtime at the start of the
 *   current active segment; null when none.
 * @property activeSeconds accumulated active time in seconds.
 * @property paused true while paused.
 * @property completedAt epoch ms the session ended; null while RUNNING.
 * @property status lifecycle state.
 * @property durationSeconds duration recorded when the session ends.
 * @property metadataVersion schema version.
 * @property actorType activity actor for this EarnSession.
 * @property actorProfileId actor profile id, if any.
 */
data class EarnSession(
    val id: String,
    val activityType: EarnActivityType,
    val taskId: String,
    val startedAt: Long,
    val targetSeconds: Long = 0L,
    val rewardSeconds: Long = 0L,
    val activeStartedElapsedRealtime: Long? = null,
    val activeSeconds: Long = 0L,
    val paused: Boolean = true,
    val completedAt: Long? = null,
    val status: EarnSessionStatus = EarnSessionStatus.RUNNING,
    val durationSeconds: Long? = null,
    val metadataVersion: Int = 1,
    val actorType: ActivityActorType = ActivityActorType.ADULT,
    val actorProfileId: String? = null,
) {
    /**
     * Rebuilt on each access from actorType and actorProfileId, so it always reflects those
     * fields, including after a copy.
     */
    val actor: ActivityActorContext
        get() = ActivityActorContext(actorType, actorProfileId)
}
