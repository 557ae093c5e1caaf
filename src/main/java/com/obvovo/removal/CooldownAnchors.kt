/*
 * Holds a cooldown's start as elapsed time, boot identity and wall time.
 */
package com.obvovo.removal

data class CooldownAnchors(
    val startedAtElapsedMs: Long = 0L,
    val startedBootIdentity: Long = 0L,
    val startedAtWallMs: Long = 0L,
) {
    companion object {
        val NONE = CooldownAnchors()
    }
}
