/*
 * Checks an entered parent PIN against the ownership store. On success it only calls onAuthorized;
 * on failure it reports the lockout and remaining attempts, clears the entry and sets an error
 * message.
 */
package com.obvovo.student

import androidx.compose.runtime.MutableState

internal suspend fun authorizeParentPin(
    store: StudentOwnershipStore,
    onAuthorized: () -> Unit,
    onDenied: (lockedMs: Long, remainingAttempts: Int) -> Unit,
    pinState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    val result = store.verifyPin(pinState.value)
    if (result.success) {
        onAuthorized()
    } else {
        onDenied(result.lockedMs, result.remainingAttempts)
        pinState.value = ""
        // A lockout takes precedence over the attempts count, and integer division truncates: a
        // lockedMs of 30500 shows 30 seconds.
        errorState.value =
            if (result.lockedMs > 0) {
                "尝试过多，请 ${result.lockedMs / 1000} 秒后重试"
            } else {
                "PIN 错误，剩余 ${result.remainingAttempts} 次"
            }
    }
}
