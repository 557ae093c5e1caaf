/*
 * Refresh happens when forced or when the last success is 30 seconds old.
 */
package com.obvovo.net

object MembershipSyncPolicy {
    const val TTL_MS = 30_000L

    fun shouldRefresh(nowElapsed: Long, lastSuccessfulElapsed: Long, force: Boolean): Boolean {
        // A gap of exactly TTL_MS already counts as stale.
        return force || nowElapsed - lastSuccessfulElapsed >= TTL_MS
    }
}
