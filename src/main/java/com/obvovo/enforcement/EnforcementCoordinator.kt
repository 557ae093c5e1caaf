/*
 * Bills time spent in protected apps against a time wallet and an optional student daily budget,
 * and asks a listener to block an app once its balance is used up. Window events enter through
 * onWindowStateChanged and pass through ForegroundStateResolver. A ProtectedActive result starts
 * or continues a SpendSessionManager session. Each committed settlement comes back through the
 * onSpendCommitted callback, which records student usage, charges the wallet and may trigger a
 * block. billActiveSession commits and reopens the running session while the app stays in front.
 * Screen-off, endBlockSession, recover and teardown all settle pending time before clearing the
 * billing package.
 */
package com.obvovo.enforcement

import android.util.Log
import com.obvovo.data.ProductionWalletStore
import com.obvovo.debug.ProtectionTrace
import com.obvovo.foreground.ForegroundState
import com.obvovo.foreground.ForegroundStateResolver
import com.obvovo.foreground.TransientSystemPackagePolicy
import com.obvovo.student.StudentUsageAccumulator
import com.obvovo.student.StudentUsagePolicy
import com.obvovo.timeeconomy.DeadlineScheduler
import com.obvovo.timeeconomy.ElapsedRealtimeClock
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.SpendSessionManager
import com.obvovo.timeeconomy.SpendState
import com.obvovo.timeeconomy.SpendTelemetry
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.TimeWalletTrace
import com.obvovo.timeeconomy.WalletLedgerStore
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * All collaborators have defaults, so the class can be built without arguments. The default
 * listener ignores every event, and the default logger writes to Log.d.
 */
class EnforcementCoordinator(
    private val clock: ElapsedRealtimeClock = ElapsedRealtimeClock(),
    private val deadlineScheduler: DeadlineScheduler = DeadlineScheduler(),
    private val transientPolicy: TransientSystemPackagePolicy = TransientSystemPackagePolicy(),
    private val listener: EnforcementListener = object : EnforcementListener {},
    private val telemetry: SpendTelemetry = SpendTelemetry(),
    private val interactiveStateProvider: () -> Boolean = { true },
    private val economyManager: TimeEconomyManager = TimeEconomyManager(),
    private val persistenceStore: WalletLedgerStore? = null,
    private val logger: (String) -> Unit = { message ->
        try {
            // Any RuntimeException thrown by Log.d is swallowed, so logging can never abort an
            // enforcement step.
            Log.d("MYTIME_SPEND", message)
        } catch (e: RuntimeException) {
        }
    },
) {
    // Raw foreground package from the last window event. billActiveSession compares it with
    // currentBillingPackage before it keeps billing.
    private var currentForegroundPackage: String? = null
    // Package whose time is being billed or was just blocked. It is null whenever billing has
    // stopped.
    var currentBillingPackage: String? = null
        private set
    // endBlockSession uses this to decide whether to call onBlockSessionEnded, and then clears it.
    var lastBlockedPackage: String? = null
        private set
    // Incremented only by triggerBlock and exposed through snapshot. Repeated blocks of the same
    // package each count.
    private var blockTriggeredCount: Int = 0
    // User-protected packages. The set is empty while protection is disabled and is replaced by
    // recover when the store has a non-empty set.
    private var protectedPackages: Set<String> = emptySet()
    // While false, window events resolve as non-interactive and billing is stopped.
    private var screenOn: Boolean = true

    private var studentBudgetActive: Boolean = false
    private var studentLimitSeconds: Long = 0L
    private var studentTempAllowSeconds: Long = 0L
    private var studentEarnedBonusSeconds: Long = 0L
    private var studentConsumedSeconds: Long = 0L
    private var studentUsageSink: ((Long, String) -> Unit)? = null
    private var studentEntertainmentPackages: Set<String> = emptySet()
    // Day the consumed count belongs to. It starts empty, so the first setStudentBudget call with
    // a real key takes the stored consumed value as is.
    private var studentUsageDateKey: String = ""

    // The resolver's protected check calls back into isProtected, so counted student packages
    // resolve as protected even when the user never protected them.
    private val resolver = ForegroundStateResolver(
        clock = clock,
        transientPolicy = transientPolicy,
        isProtectedPackage = { pkg -> isProtected(pkg) },
    )

    // Each settlement updates the student count first, then charges the wallet. A package in the
    // budget but not in protectedPackages charges 0 seconds, so 60 settled seconds add 60 to the
    // student count and leave the wallet unchanged. The block check then uses the settled
    // package's own balance.
    private val spend = SpendSessionManager(
        clock = clock,
        onSpendCommitted = { settlement ->
            recordStudentUsage(settlement.packageName, settlement.settledSeconds)
            // A student's entertainment app that the user did not protect spends only the budget.
            val walletSettlement = economyManager.recordEntertainmentSpend(
                seconds = if (settlement.packageName in protectedPackages) settlement.settledSeconds else 0L,
                source = "SpendSessionManager",
                referenceId = "spend:${settlement.sessionId}:${settlement.packageName}",
                metadata = if (settlement.startedAtWallClock != null &&
                    settlement.endedAtWallClock != null &&
                    settlement.settledAtWallClock != null
                ) {
                    // Metadata is attached only when the start, end and settle wall-clock times
                    // are all known; otherwise null is passed.
                    SessionMetadata(
                        sessionStartedAt = settlement.startedAtWallClock,
                        sessionEndedAt = settlement.endedAtWallClock,
                        durationSeconds = settlement.settledSeconds,
                        settledAt = settlement.settledAtWallClock,
                        packageName = settlement.packageName,
                        timeRangeConfidence = settlement.timeRangeConfidence,
                    )
                } else null,
            )
            telemetry.recordEntertainmentSpend(settlement.packageName, walletSettlement.chargedSeconds)
            log(
                "session settle package=${settlement.packageName} seconds=${settlement.settledSeconds} " +
                    "walletBefore=${walletSettlement.before.availableSeconds} " +
                    "walletAfter=${walletSettlement.after.availableSeconds} " +
                    "effective=${effectiveAvailableSeconds()}",
            )
            if (effectiveAvailableSeconds(settlement.packageName) <= 0 && isProtected(settlement.packageName)) {
                triggerBlock(settlement.packageName)
            }
        },
    )

    val currentState: SpendState get() = spend.currentState()
    val currentWalletAvailableSeconds: Long get() = economyManager.currentWallet().availableSeconds

    // configuredPackages defaults to packages and is saved even when protection is disabled, so
    // the configured list outlives a disable; passing null skips the save.
    fun applyProtection(enabled: Boolean, packages: Set<String>, walletAvailableSeconds: Long, interactive: Boolean, configuredPackages: Set<String>? = packages) {
        protectedPackages = if (enabled) packages else emptySet()
        if (configuredPackages != null) {
            persistenceStore?.saveProtectedPackages(configuredPackages)
        }
        screenOn = interactive
        log(
            "apply protection enabled=$enabled packages=${protectedPackages.size} " +
                "interactive=$interactive wallet=$walletAvailableSeconds effective=${effectiveAvailableSeconds()}",
        )
        // Enabling protection while a billed package has no balance left blocks it immediately,
        // without waiting for the next window event.
        if (enabled && effectiveAvailableSeconds() <= 0 && currentBillingPackage != null && isProtected(currentBillingPackage!!)) {
            triggerBlock(currentBillingPackage!!)
        }
    }

    // A package counts as protected if the user listed it or if it is counted against an active
    // student budget.
    fun isProtected(packageName: String): Boolean = packageName in protectedPackages || studentCounts(packageName)

    fun setStudentBudget(active: Boolean, limitSeconds: Long = 0L, tempAllowSeconds: Long = 0L, earnedBonusSeconds: Long = 0L, consumedSeconds: Long = 0L, dateKey: String = "", entertainmentPackages: Set<String> = emptySet()) {
        // Within one day the larger count wins, so a stored value that lags the last settlement
        // never gives time back; a new day starts from the stored value.
        studentConsumedSeconds = if (dateKey == studentUsageDateKey) maxOf(studentConsumedSeconds, consumedSeconds) else consumedSeconds
        studentUsageDateKey = dateKey
        studentBudgetActive = active
        studentLimitSeconds = limitSeconds
        studentTempAllowSeconds = tempAllowSeconds
        studentEarnedBonusSeconds = earnedBonusSeconds
        // An inactive budget also clears the package set, so studentCounts is false for every
        // package.
        studentEntertainmentPackages = if (active) entertainmentPackages else emptySet()
        log("student budget active=$active remaining=${studentRemainingSeconds()} packages=${studentEntertainmentPackages.size}")
    }

    fun setStudentUsageSink(sink: ((Long, String) -> Unit)?) {
        studentUsageSink = sink
    }

    private fun studentCounts(packageName: String): Boolean =
        studentBudgetActive && StudentUsagePolicy.shouldCountUsage(packageName, studentEntertainmentPackages)

    private fun studentRemainingSeconds(): Long = StudentUsagePolicy.remainingSeconds(
        studentLimitSeconds, studentTempAllowSeconds, studentEarnedBonusSeconds, studentConsumedSeconds,
    )

    // Only positive seconds for counted packages are recorded. The accumulator is given today's
    // date, so it can move the count onto a new day. The sink receives the resulting total and
    // date key.
    private fun recordStudentUsage(packageName: String, seconds: Long) {
        if (seconds <= 0L || !studentCounts(packageName)) return
        val next = StudentUsageAccumulator.apply(studentConsumedSeconds, studentUsageDateKey, LocalDate.now().toString(), seconds)
        studentConsumedSeconds = next.consumedSeconds
        studentUsageDateKey = next.dateKey
        studentUsageSink?.invoke(next.consumedSeconds, next.dateKey)
    }

    // A student's entertainment app spends the daily budget; one the user also protects spends
    // both, so the smaller balance decides.
    private fun effectiveAvailableSeconds(packageName: String? = currentBillingPackage): Long {
        // With a wallet of 300 and a budget of 120, a counted package that is also protected gets
        // 120. A counted package that is not protected gets 120 whatever the wallet holds. Any
        // other package gets 300.
        val wallet = economyManager.currentWallet().availableSeconds
        if (packageName == null || !studentCounts(packageName)) return wallet
        val budget = studentRemainingSeconds()
        return if (packageName in protectedPackages) minOf(wallet, budget) else budget
    }

    // Billing continues only if the screen is on, the provider reports interactive, the raw
    // foreground still equals the billed package, and the resolver shows that same package as
    // ProtectedActive.
    fun billActiveSession() {
        val packageName = currentBillingPackage ?: return
        val state = resolver.currentState
        if (screenOn && interactiveStateProvider() && currentForegroundPackage == packageName) {
            if (isProtected(packageName) && state is ForegroundState.ProtectedActive && state.packageName == packageName) {
                // With no session open for this package, nothing is settled and
                // currentBillingPackage is left as it was.
                if (!spend.isActiveFor(packageName)) return
                // The settlement runs onSpendCommitted, which may block. The balance is then
                // checked again before a new session is opened, so an exhausted app is not billed
                // further.
                spend.settleIfActive()
                if (effectiveAvailableSeconds() <= 0) {
                    currentBillingPackage = packageName
                    triggerBlock(packageName)
                    return
                }
                currentBillingPackage = packageName
                // Opens the next session, so the wallet keeps shrinking in steps while the app
                // stays in front.
                spend.enterProtected(packageName, interactive = true)
                return
            }
        }
        // Billing is no longer valid: commit any pending settlement and stop billing.
        TimeWalletTrace.log(
            "SPEND_STALE_REJECT",
            "billing=$packageName foreground=$currentForegroundPackage resolved=$state screenOn=$screenOn",
        )
        // Any failed condition ends up here. Pending time is committed before billing stops.
        spend.settleIfActive()
        currentBillingPackage = null
    }

    // Estimates the live balance between settlements by counting the seconds elapsed since the
    // billable start of the current session.
    fun runtimeTimeState(): RuntimeTimeState {
        val available = effectiveAvailableSeconds().coerceAtLeast(0L)
        val state = spend.currentState()
        val sessionPackage = currentBillingPackage
        val committedSession = screenOn &&
            sessionPackage != null &&
            state.sessionActive &&
            state.activeProtectedPackage == sessionPackage
        // With 100 seconds available and a billable start 30 seconds ago, 30 are uncommitted and
        // 70 remain. At 150 seconds ago, the uncommitted count is capped at 100 and 0 remain.
        val elapsedUncommitted = if (committedSession) {
            (((clock.now() - state.billableStartElapsedRealtime) / 1_000L).coerceAtLeast(0L))
                .coerceAtMost(available)
        } else 0L
        return RuntimeTimeState(
            storedWalletSeconds = available,
            uncommittedSpendSeconds = elapsedUncommitted,
            remainingSeconds = (available - elapsedUncommitted).coerceAtLeast(0L),
            billingActive = committedSession,
            protectedPackage = sessionPackage,
        )
    }

    fun snapshot(): EnforcementSnapshot = EnforcementSnapshot(
        wallet = economyManager.currentWallet(),
        spendState = spend.currentState(),
        currentBillingPackage = currentBillingPackage,
        blockTriggeredCount = blockTriggeredCount,
    )

    // Repeating the same value does nothing. Switching off commits pending time and forgets both
    // the billed and foreground packages.
    fun setScreenOn(value: Boolean) {
        if (screenOn == value) return
        screenOn = value
        log("interactive changed screenOn=$value")
        if (!value) {
            spend.settleIfActive()
            currentBillingPackage = null
            currentForegroundPackage = null
        }
    }

    // Picture-in-picture evidence makes the window count as interactive even when the caller
    // reports it is not.
    fun onWindowsChanged(packageName: String?, interactive: Boolean, pipEvidence: PipEvidence? = null) =
        onWindowStateChanged(packageName, interactive || pipEvidence?.isPictureInPicture == true, fromAccessibility = false)

    fun reconcileForeground(packageName: String?, interactive: Boolean) =
        onWindowStateChanged(packageName, interactive = interactive, fromAccessibility = false)

    fun onWindowStateChanged(packageName: String?, interactive: Boolean, fromAccessibility: Boolean = true) {
        // The event counts as interactive only if the caller, screenOn and the provider all agree.
        val interactive = interactive && screenOn && interactiveStateProvider()
        // Stored before resolving, so later billActiveSession calls compare against the latest raw
        // package.
        currentForegroundPackage = packageName
        TimeWalletTrace.log(
            "COORDINATOR_STATE_BEFORE",
            "package=$packageName interactive=$interactive billing=$currentBillingPackage " +
                "sessionId=${spend.currentState().sessionId} sessionPackage=${spend.currentState().activeProtectedPackage}",
        )
        log("foreground package changed package=$packageName interactive=$interactive")
        val resolved = resolver.onWindowStateChanged(packageName, interactive)
        TimeWalletTrace.log(
            "COORDINATOR_STATE_AFTER",
            "package=$packageName resolved=${resolved::class.simpleName} resolvedPackage=${(resolved as? ForegroundState.ProtectedActive)?.packageName} " +
                "protected=${packageName?.let(::isProtected)} billing=$currentBillingPackage sessionId=${spend.currentState().sessionId} " +
                "sessionPackage=${spend.currentState().activeProtectedPackage}",
        )

        when (resolved) {
            is ForegroundState.Unprotected -> {
                // Leaving for an unprotected app settles and clears billing. A listener
                // notification happens only if a block was recorded.
                endBlockSession("foreground_left:${resolved.packageName ?: "unknown"}")
                listener.onProtectionIdle()
            }
            is ForegroundState.ProtectedActive -> {
                // The resolved protected package must match the raw foreground package;
                // otherwise any pending settlement is committed and billing stops.
                if (packageName != resolved.packageName) {
                    spend.settleIfActive()
                    currentBillingPackage = null
                    TimeWalletTrace.log(
                        "SPEND_STALE_REJECT",
                        "billing=${resolved.packageName} foreground=$packageName resolved=${resolved.packageName} reason=raw_foreground_mismatch",
                    )
                    return
                }
                ProtectionTrace.log(
                    "RULE_MATCHED",
                    resolved.packageName,
                    "wallet=${economyManager.currentWallet().availableSeconds} lastBlocked=$lastBlockedPackage interactive=$interactive",
                )
                // Time-window blocking applies only when the store is a ProductionWalletStore;
                // with any other store, or none, it is false.
                val inTimeWindow = (persistenceStore as? ProductionWalletStore)
                    ?.isTimeWindowBlocked(resolved.packageName, LocalDateTime.now()) == true
                if (effectiveAvailableSeconds(resolved.packageName) <= 0 || inTimeWindow) {
                    spend.settleIfActive()
                    // The blocked package stays recorded as the billing package, but its session
                    // is already settled. billActiveSession then returns early because no session
                    // is active.
                    currentBillingPackage = resolved.packageName
                    triggerBlock(resolved.packageName)
                    return
                }
                currentBillingPackage = resolved.packageName
                TimeWalletTrace.log(
                    "COORDINATOR_ENTER_PROTECTED",
                    "package=${resolved.packageName} billing=$currentBillingPackage sessionId=${spend.currentState().sessionId}",
                )
                val before = spend.currentState()
                val after = spend.enterProtected(resolved.packageName, interactive = true)
                // A changed sessionId means enterProtected opened a new session instead of
                // continuing the existing one.
                if (before.sessionId != after.sessionId) {
                    log("session start package=${resolved.packageName} session=${after.sessionId}")
                }
            }
            else -> {
                // Any other resolved state is handled the same way as leaving for an unprotected
                // app.
                endBlockSession("foreground_left:unknown")
                listener.onProtectionIdle()
            }
        }
    }

    // Settlement and clearing happen on every call. onBlockSessionEnded fires only when a block
    // was recorded since the last end.
    fun endBlockSession(reason: String) {
        val pkg = lastBlockedPackage
        spend.settleIfActive()
        currentBillingPackage = null
        lastBlockedPackage = null
        if (pkg != null) {
            ProtectionTrace.log("SESSION_ENDED", pkg, "reason=$reason")
            log("block session ended package=$pkg reason=$reason")
            listener.onBlockSessionEnded(pkg, reason)
        }
    }

    fun recover(persistedState: SpendState) {
        // An empty or missing persisted set keeps the current protectedPackages.
        persistenceStore?.loadProtectedPackages()?.takeIf { it.isNotEmpty() }?.let { protectedPackages = it }
        spend.recover(persistedState)
        // Billing is cleared after recovery, so only a new window event can start billing again.
        currentBillingPackage = null
        currentForegroundPackage = null
        log("recovery reset stale session discarded")
    }

    /** Settles any active session and clears all per-session tracking state. */
    fun teardown() {
        spend.settleIfActive()
        currentBillingPackage = null
        currentForegroundPackage = null
        // The student limit, temporary allowance and package set are kept. Deactivating the budget
        // is enough for studentCounts to return false. protectedPackages is left unchanged.
        studentBudgetActive = false
        studentEarnedBonusSeconds = 0L
        studentConsumedSeconds = 0L
        studentUsageDateKey = ""
    }

    // Only records the block and notifies the listener. Callers settle or stop billing themselves.
    private fun triggerBlock(packageName: String) {
        blockTriggeredCount += 1
        lastBlockedPackage = packageName
        ProtectionTrace.log(
            "BLOCK_REQUIRED",
            packageName,
            "count=$blockTriggeredCount wallet=${economyManager.currentWallet().availableSeconds} " +
                "billing=$currentBillingPackage surfaceVisible=${BlockSurfaceFlag.isVisible}",
        )
        log("block required package=$packageName")
        listener.onBlockRequired(packageName)
    }

    // Every message goes through the injected logger.
    private fun log(message: String) { logger(message) }
}
