/*
 * Maintenance status: whether it is active and the seconds remaining; NONE is inactive.
 */
package com.obvovo.removal

data class MaintenanceState(
    val active: Boolean,
    val remainingSeconds: Long,
) {
    companion object {
        val NONE = MaintenanceState(false, 0L)
    }
}
