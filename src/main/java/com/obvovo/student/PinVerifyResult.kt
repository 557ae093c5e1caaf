/*
 * Plain holder for a PIN check result: a success flag, the attempts left and the lockout in
 * milliseconds.
 */
package com.obvovo.student

data class PinVerifyResult(
    val success: Boolean,
    val remainingAttempts: Int,
    val lockedMs: Long,
)
