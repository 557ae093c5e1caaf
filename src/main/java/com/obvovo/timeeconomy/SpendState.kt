/*
 * Snapshot of the spend session. The all-default instance (IDLE, no package, inactive, id 0) means
 * no session is running.
 */
package com.obvovo.timeeconomy

data class SpendState(
    val lifecycle: SpendLifecycleState = SpendLifecycleState.IDLE,
    val activeProtectedPackage: String? = null,
    val billableStartElapsedRealtime: Long = 0L,
    val lastConfirmedInteractiveElapsedRealtime: Long = 0L,
    val sessionId: Long = 0L,
    val sessionActive: Boolean = false,
    val startedAtWallClock: Long? = null
)
