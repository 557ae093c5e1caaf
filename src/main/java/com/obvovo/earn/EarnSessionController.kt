/*
 * Tracks a running earn session's active time against a monotonic clock and saves each change
 * through the wallet store. Starting asks the manager for a new session and then resumes it.
 * Resume and pause both first fold the whole seconds elapsed into activeSeconds, then set or clear
 * the active start stamp. Completion pauses first, so the last seconds are saved before the
 * manager's completeSession sees the id. Abandon cancels without settling.
 */
package com.obvovo.earn

import android.os.SystemClock
import com.obvovo.data.ProductionWalletStore
import com.obvovo.timeeconomy.TimeEconomyManager
import kotlin.ranges.coerceAtLeast

class EarnSessionController(
    private val store: ProductionWalletStore,
    private val manager: EarnManager = EarnManager(
        economyManager = TimeEconomyManager(store = store),
        store = store
    ),
    private val elapsedRealtime: () -> Long = { SystemClock.elapsedRealtime() }
) {
    fun start(task: EarnTask): EarnSession = resume(manager.startSession(task))

    // If no running session is stored, the default argument throws IllegalArgumentException from
    // requireNotNull.
    fun resume(session: EarnSession = requireNotNull(store.loadRunningEarnSession())): EarnSession {
        val current = persistElapsed(session)
        // The new start stamp is taken after settling, so time before this call is counted only
        // once.
        val resumed = current.copy(paused = false, activeStartedElapsedRealtime = elapsedRealtime())
        store.saveRunningEarnSession(resumed)
        EarnTrace.log("RESUME", resumed)
        return resumed
    }

    fun pause(session: EarnSession = requireNotNull(store.loadRunningEarnSession())): EarnSession {
        val current = persistElapsed(session)
        val paused = current.copy(paused = true, activeStartedElapsedRealtime = null)
        store.saveRunningEarnSession(paused)
        EarnTrace.log("PAUSE", paused)
        return paused
    }

    // Saves the settled seconds but keeps the session running, with its start stamp moved forward.
    fun snapshot(): EarnSession? = store.loadRunningEarnSession()?.let { persistElapsed(it) }

    fun complete(): EarnSession? {
        val paused = pause()
        val completed = manager.completeSession(paused.id)
        EarnTrace.log(if (completed == null) "COMPLETE_REJECTED" else "COMPLETE_ACCEPTED", paused)
        return completed
    }

    fun abandon(): EarnSession? {
        // Active time since the last settle is not folded in before cancelling.
        val running = requireNotNull(store.loadRunningEarnSession())
        return manager.cancelSession(running.id)
    }

    // Folds whole seconds elapsed since the active start into activeSeconds and moves the start on
    // by those seconds.
    private fun persistElapsed(session: EarnSession): EarnSession {
        // A paused session has no start stamp, so it is returned unchanged and nothing is saved.
        val startedAt = session.activeStartedElapsedRealtime ?: return session
        // A clock earlier than the stored start counts as zero. With 2500 ms elapsed, 2 seconds
        // are added and the start moves on 2000 ms, so the 500 ms remainder counts next time.
        val elapsedDelta = ((elapsedRealtime() - startedAt).coerceAtLeast(0L)) / 1000L
        if (elapsedDelta <= 0L) return session
        val updated = session.copy(
            activeSeconds = session.activeSeconds + elapsedDelta,
            activeStartedElapsedRealtime = startedAt + elapsedDelta * 1000L
        )
        store.saveRunningEarnSession(updated)
        EarnTrace.log("SETTLE_ACTIVE", updated, "deltaSeconds=$elapsedDelta")
        return updated
    }
}
