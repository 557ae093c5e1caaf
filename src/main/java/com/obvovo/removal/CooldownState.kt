/*
 * A cooldown's status: active, seconds left, whether confirmable, and whether rebooted.
 */
package com.obvovo.removal

data class CooldownState(
    val active: Boolean,
    val remainingSeconds: Long,
    val canConfirm: Boolean,
    val rebooted: Boolean,
) {
    companion object {
        val NONE = CooldownState(false, 0L, false, false)
    }
}
