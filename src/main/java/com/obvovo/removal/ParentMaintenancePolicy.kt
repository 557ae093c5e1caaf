package com.obvovo.removal

object ParentMaintenancePolicy {
    fun assess(
        startedAtElapsedMs: Long,
        startedBootIdentity: Long,
        startedAtWallMs: Long,
        authorized: Boolean,
        nowElapsedMs: Long,
        nowBootIdentity: Long,
        nowWallMs: Long,
        durationSeconds: Long,
    ): MaintenanceState {
        // A non-positive start time or missing authorization means there is no window at all.
        if (startedAtElapsedMs <= 0L || !authorized) return MaintenanceState.NONE
        // A negative duration is clamped to zero, so the window is already over.
        val totalMs = durationSeconds.coerceAtLeast(0L) * 1000L
        val rebooted = RemovalCooldownPolicy.bootIdentityChanged(startedBootIdentity, nowBootIdentity)
        // The elapsed-realtime anchor is only valid within the same boot; fall back to wall clock after a reboot.
        val elapsed = if (!rebooted) {
            (nowElapsedMs - startedAtElapsedMs).coerceAtLeast(0L)
        } else {
            (nowWallMs - startedAtWallMs).coerceAtLeast(0L)
        }
        // For example, a 60 s duration with 15.2 s elapsed leaves 44800 ms, reported as 45 s.
        val remainingMs = (totalMs - elapsed).coerceAtLeast(0L)
        return MaintenanceState(
            active = remainingMs > 0L,
            // Round up to whole seconds.
            remainingSeconds = (remainingMs + 999L) / 1000L,
        )
    }
}
