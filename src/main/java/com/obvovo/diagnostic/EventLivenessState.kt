/*
 * Holds a copy of the liveness timestamps and the last foreground reading, which evaluate compares
 * against the current time.
 */
package com.obvovo.diagnostic

/**
 * Times are epoch milliseconds, where 0 means never recorded, so now minus 0 always exceeds the
 * grace period.
 */
data class EventLivenessState(
    val lastAnyEventAt: Long,
    val lastExternalEventAt: Long,
    val lastProtectedEventAt: Long,
    val lastThirdPartyRootAt: Long,
    val lastIndependentCheckAt: Long,
    val independentForegroundWasProtected: Boolean,
    val independentForegroundPackage: String?,
)
