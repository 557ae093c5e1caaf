/*
 * Pairs an actor type with a profile id that only students may carry, and maps it to the matching
 * projection scope.
 */
package com.obvovo.activity

data class ActivityActorContext(val actorType: ActivityActorType, val profileId: String? = null) {
    init {
        require((actorType == ActivityActorType.ADULT) == (profileId == null)) { "ADULT actor must have profileId == null; STUDENT actor must have a non-null profileId" }
    }
    /**
     * requireNotNull cannot fail here, because init already rejected any STUDENT without a
     * profileId.
     */
    val scope: ActivityProjectionScope get() = when (actorType) { ActivityActorType.ADULT -> ActivityProjectionScope.Adult; ActivityActorType.STUDENT -> ActivityProjectionScope.Student(requireNotNull(profileId)) }
    companion object { val ADULT = ActivityActorContext(ActivityActorType.ADULT); fun student(profileId: String) = ActivityActorContext(ActivityActorType.STUDENT, profileId) }
}
