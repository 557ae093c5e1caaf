/*
 * Maintenance start as elapsed time, boot identity and wall time, plus an authorization flag.
 */
package com.obvovo.removal

data class MaintenanceAnchors(
    val startedAtElapsedMs: Long = 0L,
    val startedBootIdentity: Long = 0L,
    val startedAtWallMs: Long = 0L,
    val authorized: Boolean = false,
) {
    companion object {
        val NONE = MaintenanceAnchors()
    }
}
