/*
 * Turns the student-mode settings and an optional active profile id into an activity actor
 * context. Both resolve overloads apply one rule, and scope returns the scope of that resolved
 * context.
 */
package com.obvovo.student

import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityProjectionScope

object ActivityActorResolver {

    fun resolve(
        enabled: Boolean,
        ownershipType: OwnershipType,
        activeStudentProfileId: String?,
    ): ActivityActorContext {
        // Only an enabled PARENT_MANAGED setup yields a student actor, and a null profile id falls
        // back to DEFAULT_STUDENT_PROFILE_ID; being disabled, NONE or SELF_COMMITMENT all give
        // ADULT.
        return if (enabled && ownershipType == OwnershipType.PARENT_MANAGED) {
            ActivityActorContext.student(
                activeStudentProfileId ?: DEFAULT_STUDENT_PROFILE_ID,
            )
        } else {
            ActivityActorContext.ADULT
        }
    }

    fun resolve(
        ownership: StudentOwnershipState,
        activeStudentProfileId: String?,
    ): ActivityActorContext =
        resolve(
            enabled = ownership.enabled,
            ownershipType = ownership.ownershipType,
            activeStudentProfileId = activeStudentProfileId,
        )

    fun scope(
        enabled: Boolean,
        ownershipType: OwnershipType,
        activeStudentProfileId: String?,
    ): ActivityProjectionScope =
        resolve(enabled, ownershipType, activeStudentProfileId).scope
}
