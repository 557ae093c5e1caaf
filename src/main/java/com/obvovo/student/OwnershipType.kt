/*
 * Who controls student mode; only PARENT_MANAGED makes ActivityActorResolver return a student
 * actor.
 */
package com.obvovo.student

enum class OwnershipType {
    NONE,
    SELF_COMMITMENT,
    PARENT_MANAGED,
}
