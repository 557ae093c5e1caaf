/*
 * Carries stored, uncommitted and remaining seconds, plus a billing flag and a nullable protected
 * package.
 */
package com.obvovo.enforcement

data class RuntimeTimeState(
    val storedWalletSeconds: Long,
    val uncommittedSpendSeconds: Long,
    val remainingSeconds: Long,
    val billingActive: Boolean,
    val protectedPackage: String?
)
