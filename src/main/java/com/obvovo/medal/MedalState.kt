/*
 * Immutable record of a medal's unlocked flag and optional unlockedAt; defaults to locked with
 * null.
 */
package com.obvovo.medal

data class MedalState(
    val unlocked: Boolean = false,
    val unlockedAt: Long? = null
)
