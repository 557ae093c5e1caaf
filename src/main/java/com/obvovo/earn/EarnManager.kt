package com.obvovo.earn

import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityActorType
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.WalletLedgerStore

/**
 * Converts completed productive activities (lesson/reading/focus) into time
 * through the Time Economy ledger.
 *
 * Side effects:
 * - Reward grants via [TimeEconomyManager.grantReward].
 * - Optional [WalletLedgerStore] persistence of the RUNNING EarnSession.
 */
class EarnManager(
    private val economyManager: TimeEconomyManager = TimeEconomyManager(),
    private val store: WalletLedgerStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    /**
     * Grants an arbitrary activity-derived reward.
     *
     * @return the result reported by [TimeEconomyManager.grantReward].
     */
    fun grantReward(seconds: Long): Boolean {
        // Only seconds are passed, so this grant carries no idempotency key, claim id or metadata.
        return economyManager.grantReward(seconds)
    }

    /**
     * Grants the reward for a completed activity when the rules validate it.
     *
     * @param progress the current completion state for one activity.
     * @param metadata optional session metadata passed along with the grant.
     * @return false when the progress is not eligible, otherwise the grant result.
     */
    fun grantActivityReward(
        progress: EarnProgress,
        metadata: SessionMetadata? = null,
    ): Boolean {
        val reward = EarnRules.rewardFor(progress)
        // Both checks must pass; an incomplete or non-positive reward returns false without
        // touching the ledger.
        if (!EarnRules.isValid(progress) || reward <= 0) {
            return false
        }
        // The same task and completion always give the same key and claim id; e.g. task "t1",
        // completion "earn:t1:1000" gives "t1:earn:t1:1000".
        val domain = progress.claimReferenceId()
        return economyManager.grantReward(
            seconds = reward,
            source = "EarnManager.recordCompletion",
            referenceId = domain,
            claimKey = "earn_claim:$domain",
            metadata = metadata,
        )
    }

    /**
     * Starts an EarnSession for [task], requiring that at most one RUNNING
     * EarnSession exists at a time.
     */
    fun startSession(
        task: EarnTask,
        actor: ActivityActorContext = ActivityActorContext.ADULT,
    ): EarnSession {
        val existing = store?.loadRunningEarnSession()
        // A stored session that is no longer RUNNING does not block a new one.
        require(existing == null || existing.status != EarnSessionStatus.RUNNING) {
            "at most one RUNNING EarnSession"
        }
        // nowMillis is read twice, so the timestamp in the id can differ slightly from startedAt.
        return EarnSession(
            id = "earn:${task.id}:${nowMillis()}",
            activityType = task.earnType,
            taskId = task.id,
            startedAt = nowMillis(),
            targetSeconds = task.targetDurationSeconds,
            rewardSeconds = task.rewardSeconds,
            actorType = actor.actorType,
            actorProfileId = actor.profileId,
        ).also { session ->
            store?.saveRunningEarnSession(session)
        }
    }

    /** Cancels the RUNNING EarnSession. No ledger change. */
    fun cancelSession(sessionId: String): EarnSession {
        val running = requireRunning(sessionId)
        val endedAt = nowMillis()
        val cancelled = running.copy(
            completedAt = endedAt,
            status = EarnSessionStatus.CANCELLED,
            durationSeconds = durationSeconds(running.startedAt, endedAt),
        )
        // Only the store slot is cleared; the cancelled copy is returned, not saved.
        store?.saveRunningEarnSession(null)
        return cancelled
    }

    /**
     * Completes the RUNNING EarnSession only when the target is reached.
     * Returns null when the target has not yet been reached or the reward
     * grant did not succeed.
     */
    fun completeSession(sessionId: String): EarnSession? {
        val running = requireRunning(sessionId)
        // Only accumulated activeSeconds counts, not wall-clock time; returning here leaves the
        // session stored as RUNNING.
        if (running.activeSeconds < running.targetSeconds) return null
        val endedAt = nowMillis()
        val completed = running.copy(
            completedAt = endedAt,
            status = EarnSessionStatus.COMPLETED,
            durationSeconds = running.activeSeconds,
        )
        // Student sessions end without any grant: the slot is cleared and the COMPLETED copy
        // returned.
        if (running.actorType == ActivityActorType.STUDENT) {
            store?.saveRunningEarnSession(null)
            return completed
        }
        // The session id becomes completionId, so each session yields its own claim reference.
        val progress = EarnProgress(
            type = running.activityType,
            activeSeconds = running.activeSeconds,
            completed = true,
            rewardSeconds = running.rewardSeconds,
            taskId = running.taskId,
            completionId = running.id,
        )
        val granted = grantActivityReward(
            progress,
            metadata = SessionMetadata(
                sessionStartedAt = running.startedAt,
                sessionEndedAt = endedAt,
                durationSeconds = running.activeSeconds,
                settledAt = endedAt,
                earnType = running.activityType.name,
            ),
        )
        // On a failed grant the session stays stored as RUNNING, so completion can be retried.
        if (!granted) return null
        store?.saveRunningEarnSession(null)
        return completed
    }

    /** Exposes the RUNNING EarnSession loaded from the store, if any. */
    fun recoverRunningSession(): EarnSession? {
        return store?.loadRunningEarnSession()
    }

    /**
     * Records a task completion by granting its activity reward.
     *
     * @param progress the current completion state for one activity.
     * @return the result of [grantActivityReward].
     */
    fun recordCompletion(progress: EarnProgress): Boolean {
        return grantActivityReward(progress)
    }

    private fun durationSeconds(startedAt: Long, endedAt: Long): Long {
        // Negative spans clamp to 0 and the division truncates, e.g. 2999 ms gives 2 seconds.
        return ((endedAt - startedAt).coerceAtLeast(0L)) / 1000L
    }

    private fun requireRunning(sessionId: String): EarnSession {
        // With no store there is never a running session, so cancel and complete always throw.
        val running = store?.loadRunningEarnSession()
            ?: throw IllegalStateException("no RUNNING EarnSession")
        // A different id or a non-RUNNING status throws IllegalArgumentException.
        require(running.id == sessionId && running.status == EarnSessionStatus.RUNNING) {
            "EarnSession is not RUNNING"
        }
        return running
    }
}
