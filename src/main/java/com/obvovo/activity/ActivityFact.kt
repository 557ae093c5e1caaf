/*
 * One completed timed activity, with its duration in seconds and its completion time, attributed
 * to an adult or to one student profile.
 */
package com.obvovo.activity

data class ActivityFact(
    val type: ActivityType,
    val title: String,
    val seconds: Long,
    val completedAt: Long,
    val actorType: ActivityActorType = ActivityActorType.ADULT,
    val actorProfileId: String? = null
) {
    init {
        require((actorType == ActivityActorType.ADULT) == (actorProfileId == null)) {
            "ADULT fact must have actorProfileId == null; STUDENT fact must have a non-null actorProfileId"
        }
    }

    /**
     * Rebuilt on each access from the two actor fields.
     */
    val actor: ActivityActorContext
        get() = ActivityActorContext(actorType, actorProfileId)
}
