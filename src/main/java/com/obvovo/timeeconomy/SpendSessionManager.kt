/*
 * Tracks one billable usage session at a time for a protected package and reports each finished
 * session through onSpendCommitted. Interactive calls to enterProtected either refresh the running
 * session for the same package or settle the old one and open a new one. Non-interactive calls
 * settle instead. settleIfActive turns elapsed-realtime time into whole seconds, emits at most one
 * SpendSettlement per session id, and resets state to the idle default. recover always starts idle
 * and ignores the persisted state.
 */
package com.obvovo.timeeconomy

class SpendSessionManager(
    private val clock: ElapsedRealtimeClock = ElapsedRealtimeClock(),
    private val wallClockMillis: () -> Long = { System.currentTimeMillis() },
    private val onSpendCommitted: (SpendSettlement) -> Unit = {}
) {
    private var state = SpendState()
    private var nextSessionId = 1L
    // Holds ids already billed. add returns false for a repeat id, so no session is committed
    // twice.
    private val settledSessions = mutableSetOf<Long>()

    fun currentState(): SpendState = state

    fun isActiveFor(packageName: String): Boolean =
        state.sessionActive && state.activeProtectedPackage == packageName

    fun enterProtected(packageName: String, interactive: Boolean): SpendState {
        TimeWalletTrace.log(
            "SPEND_ENTER_BEGIN",
            "package=$packageName interactive=$interactive sessionId=${state.sessionId} sessionPackage=${state.activeProtectedPackage}"
        )
        // A non-interactive entry ends billing: any open session is settled and the idle state
        // returned.
        if (!interactive) return settleIfActive()

        if (isActiveFor(packageName)) {
            // This is the same session, so billableStartElapsedRealtime stays as it was and only
            // the interactive timestamp moves.
            state = state.copy(lastConfirmedInteractiveElapsedRealtime = clock.now())
            return state
        }

        TimeWalletTrace.log(
            "SPEND_SETTLE_OLD_BEGIN",
            "oldSessionId=${state.sessionId} oldPackage=${state.activeProtectedPackage}"
        )
        // The previous session must be settled before state is overwritten, or its time would
        // never be committed.
        settleIfActive()
        TimeWalletTrace.log(
            "SPEND_SETTLE_OLD_END",
            "sessionId=${state.sessionId} sessionPackage=${state.activeProtectedPackage}"
        )
        val now = clock.now()
        val wallNow = wallClockMillis()
        // nextSessionId++ hands out 1, 2, 3 and so on, so id 0 only ever appears in the idle
        // default.
        state = SpendState(
            lifecycle = SpendLifecycleState.PROTECTED_ACTIVE,
            activeProtectedPackage = packageName,
            billableStartElapsedRealtime = now,
            lastConfirmedInteractiveElapsedRealtime = now,
            sessionId = nextSessionId++,
            sessionActive = true,
            startedAtWallClock = wallNow
        )
        TimeWalletTrace.log(
            "SPEND_SESSION_CREATED",
            "sessionId=${state.sessionId} package=$packageName"
        )
        return state
    }

    fun settleIfActive(): SpendState {
        val active = state
        TimeWalletTrace.log(
            "SPEND_SETTLE_BEGIN",
            "sessionId=${active.sessionId} package=${active.activeProtectedPackage} active=${active.sessionActive}"
        )
        // There is nothing to bill, but state is still reset so a stale lifecycle never lingers.
        if (!active.sessionActive || active.activeProtectedPackage == null) {
            state = SpendState()
            return state
        }

        // Set before the callback, so currentState() read from inside onSpendCommitted reports
        // SETTLING.
        state = active.copy(lifecycle = SpendLifecycleState.SETTLING)
        if (settledSessions.add(active.sessionId)) {
            val now = clock.now()
            val elapsedMs = maxOf(now - active.billableStartElapsedRealtime, 0L)
            // Truncating division: 2,999 ms gives 2 seconds. Under 1,000 ms nothing is committed,
            // yet the id stays marked as settled.
            val seconds = elapsedMs / 1000
            if (seconds > 0) {
                val wallEnd = wallClockMillis()
                onSpendCommitted(
                    SpendSettlement(
                        packageName = active.activeProtectedPackage,
                        sessionId = active.sessionId,
                        startedAtElapsedRealtime = active.billableStartElapsedRealtime,
                        settledAtElapsedRealtime = now,
                        settledSeconds = seconds,
                        startedAtWallClock = active.startedAtWallClock,
                        endedAtWallClock = wallEnd,
                        settledAtWallClock = wallEnd,
                        timeRangeConfidence = confidence(active.startedAtWallClock, wallEnd, seconds)
                    )
                )
            }
        }
        // Reached whether or not anything was committed, so the manager always ends idle.
        state = SpendState()
        TimeWalletTrace.log(
            "SPEND_SESSION_CLOSED",
            "oldSessionId=${active.sessionId} oldPackage=${active.activeProtectedPackage}"
        )
        return state
    }

    fun recover(persisted: SpendState): SpendState {
        // Recovery is conservative: a persisted session is never resumed.
        state = SpendState()
        return state
    }

    // Checks wall-clock span against billed seconds. With 600 billed seconds, a 650 s wall span
    // gives HIGH (difference 50). A 700 s span gives LOW, as do a missing start and a negative
    // span.
    private fun confidence(
        startedAtWallClock: Long?,
        endedAtWallClock: Long,
        durationSeconds: Long
    ): TimeRangeConfidence {
        val startedAt = startedAtWallClock ?: return TimeRangeConfidence.LOW
        val wallSeconds = (endedAtWallClock - startedAt) / 1000
        return if (wallSeconds >= 0 &&
            kotlin.math.abs(wallSeconds - durationSeconds) <= 60
        ) {
            TimeRangeConfidence.HIGH
        } else {
            TimeRangeConfidence.LOW
        }
    }
}
