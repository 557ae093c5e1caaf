/*
 * Runs an accessibility service that works out which app is really in the foreground and hands
 * each change to an EnforcementCoordinator, which bills wallet time for protected apps and asks
 * for a block screen when needed. onCreate builds the store, the floating capsule and the
 * coordinator, then registers the screen and leave-block receivers; onServiceConnected starts
 * coroutine collectors for the protected-package set, the removal guard and the student budget,
 * plus a 5 s billing ticker. Each accessibility event passes through
 * chooseEffectiveForegroundPackage, a stale-leave check, settings-risk detection and an
 * own-block-screen skip before it reaches the coordinator. Collectors, events and receivers share
 * cached protected packages, wallet seconds, screen state, the removal guard state and the pending
 * and leaving block packages.
 */
package com.obvovo.service

import android.accessibilityservice.AccessibilityService
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import androidx.core.content.ContextCompat
import com.obvovo.BlockActivity
import com.obvovo.activity.ActivityProjection
import com.obvovo.analytics.DailyDataQualityRepository
import com.obvovo.analytics.ExperienceAnalytics
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.debug.ProtectionTrace
import com.obvovo.diagnostic.AccessibilityDiagnostics
import com.obvovo.diagnostic.AccessibilityEventLiveness
import com.obvovo.diagnostic.ForegroundProbe
import com.obvovo.enforcement.BlockSurfaceFlag
import com.obvovo.enforcement.EnforcementCoordinator
import com.obvovo.enforcement.EnforcementListener
import com.obvovo.foreground.TransientSystemPackagePolicy
import com.obvovo.membership.EntitlementManager
import com.obvovo.membership.effectiveProtectedPackages
import com.obvovo.net.AuthStore
import com.obvovo.protection.AccessibilityConnectionState
import com.obvovo.removal.ParentMaintenancePolicy
import com.obvovo.removal.RemovalCooldownPolicy
import com.obvovo.removal.RemovalProtectionPolicy
import com.obvovo.removal.RemovalProtectionState
import com.obvovo.removal.RemovalProtectionStoreProvider
import com.obvovo.removal.SettingsGuardPolicy
import com.obvovo.student.ActivityActorResolver
import com.obvovo.student.EntertainmentMode
import com.obvovo.student.OwnershipType
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentState
import com.obvovo.student.StudentEntertainmentStoreProvider
import com.obvovo.student.StudentRewardPolicy
import com.obvovo.student.StudentUsageStoreProvider
import com.obvovo.student.StudentOwnershipState
import com.obvovo.student.StudentOwnershipStoreProvider
import com.obvovo.student.StudentProfileStoreProvider
import com.obvovo.student.StudentProtectionAuditStoreProvider
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.TimeWalletTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

// Prefer the event's package when runtime policy allows it. Some systems briefly
// report a transient non-launcher package as rootInActiveWindow while the newly
// opened foreground app is the event package. Without a root package, fall back
// to the event package; a launcher root is kept as is.
internal fun chooseEffectiveForegroundPackage(
  eventType: Int?,
  eventPackage: String?,
  activeWindowPackage: String?,
  ownPackage: String,
  isProtectedPackage: (String) -> Boolean,
): String? {
  // The event package wins over our own root only for a window-state change from a protected
  // package. For example, with root = our package and a TYPE_WINDOW_STATE_CHANGED event from
  // protected package P, the result is P. A content event from P, or a window-state event from an
  // unprotected app, keeps our own package.
  val eventPackageOverridesOwnRoot =
    eventPackage != null &&
      eventPackage != activeWindowPackage &&
      isProtectedPackage(eventPackage) &&
      activeWindowPackage == ownPackage &&
      eventType == android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
  // No event-type or protection check is made here. Any event package that differs from a non-null
  // root that is neither our package nor a launcher replaces it. For example, root "a.b" (not a
  // launcher) with event "x.y" gives "x.y".
  val eventPackageOverridesTransientRoot =
    eventPackage != null &&
      eventPackage != activeWindowPackage &&
      activeWindowPackage != null &&
      activeWindowPackage != ownPackage &&
      !TransientSystemPackagePolicy().isLauncher(activeWindowPackage)
  // With no root package the event package is returned as is, so a null event package with a null
  // root gives null.
  val rootPackageIsAbsent = activeWindowPackage == null

  // Every other case keeps the root. For example, root = launcher and event = protected P returns
  // the launcher. Root = our package with a non-window-state event from P also returns our
  // package.
  return if (
    eventPackageOverridesOwnRoot ||
    eventPackageOverridesTransientRoot ||
    rootPackageIsAbsent
  ) {
    eventPackage
  } else {
    activeWindowPackage
  }
}

/**
 * store is assigned in onCreate before any collector or coordinator reads it. onServiceConnected
 * therefore depends on onCreate having finished without throwing.
 */
class BlockService : AccessibilityService() {

    private lateinit var store: ProductionWalletStore
    /**
     * SupervisorJob lets one collector end with an exception without cancelling the other
     * collectors or the billing ticker. Dispatchers.Default keeps that work off the main thread.
     * The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Volatile private var cachedProtectedPackages: Set<String> = emptySet()

    /**
     * Read only when refreshCoordinatorIfIdle has to build a fresh coordinator, which then starts
     * from this last known balance (0 before the first emission).
     */
    @Volatile private var cachedWalletAvailableSeconds: Long = 0L

    /**
     * Set in onCreate, and rebuilt by refreshCoordinatorIfIdle if it is ever null. Every other
     * reader null-checks it.
     */
    private var coordinator: EnforcementCoordinator? = null
    /**
     * Starts as true and is flipped only by screenReceiver. It is passed to the coordinator, the
     * capsule, analytics and ForegroundProbe.
     */
    @Volatile private var screenInteractive = true
    private val transientPolicy = TransientSystemPackagePolicy()
    /**
     * Created in onCreate, started in onServiceConnected, and stopped in onInterrupt.
     */
    private var floatingCapsule: FloatingTimeCapsuleController? = null

    override fun onCreate() {
        super.onCreate()
        // Connection state is reset to disconnected at creation. It becomes connected only in
        // onServiceConnected and ready only after the first protection configuration is applied.
        AccessibilityConnectionState.markDisconnected()
        AccessibilityDiagnostics.recordCritical(
            applicationContext,
            "ACCESSIBILITY_STATUS",
            detail = if (AccessibilityDiagnostics.systemEnabled(applicationContext)) "enabled" else "disabled",
        )
        AccessibilityDiagnostics.recordCritical(
            applicationContext,
            "PROCESS_EPOCH",
            detail = "epoch=${AccessibilityConnectionState.epoch}",
        )
        AccessibilityDiagnostics.recordCritical(
            applicationContext,
            "SERVICE_ON_CREATE",
            detail = "epoch=${AccessibilityConnectionState.epoch}",
        )
        Log.d(TAG, "service lifecycle=onCreate elapsed=${android.os.SystemClock.elapsedRealtime()}")
        // Each configuration stage records SERVICE_CONFIG_FAILED with a stage tag (store,
        // coordinator, receiver) and rethrows. The outer catch then adds SERVICE_INIT_FAILED and
        // rethrows again, so a failed setup aborts service creation rather than leaving a
        // half-built service.
        try {
            AccessibilityDiagnostics.recordCritical(
                applicationContext,
                "SERVICE_CONFIG_BEGIN",
            )
            // The store must be assigned before newCoordinator runs, because newCoordinator passes
            // it to both TimeEconomyManager and the coordinator.
            store = (try {
                ProductionWalletStoreProvider.get(applicationContext)
            } catch (error: Throwable) {
                AccessibilityDiagnostics.recordCritical(
                    applicationContext,
                    "SERVICE_CONFIG_FAILED",
                    throwable = error,
                    detail = "store",
                )
                throw error
            })
            // The capsule's lambdas read coordinator at call time, so building the capsule before
            // the coordinator is fine. Until a coordinator exists they report not protected and a
            // null time state.
            floatingCapsule = FloatingTimeCapsuleController(
                this,
                { coordinator?.isProtected(it) == true },
                { coordinator?.runtimeTimeState() },
            )
            coordinator = (try {
                newCoordinator()
            } catch (error: Throwable) {
                AccessibilityDiagnostics.recordCritical(
                    applicationContext,
                    "SERVICE_CONFIG_FAILED",
                    throwable = error,
                    detail = "coordinator",
                )
                throw error
            })
            AccessibilityDiagnostics.recordCritical(
                applicationContext,
                "SERVICE_CONFIG_SUCCESS",
            )
            // Receivers are registered last, after the coordinator exists, because both receivers
            // act on coordinator. Both are registered as not exported.
            try {
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_SCREEN_OFF)
                    addAction(Intent.ACTION_SCREEN_ON)
                    addAction(Intent.ACTION_USER_PRESENT)
                }
                ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                ContextCompat.registerReceiver(
                    this,
                    blockActionReceiver,
                    IntentFilter(BlockService.ACTION_LEAVE_BLOCK),
                    ContextCompat.RECEIVER_NOT_EXPORTED,
                )
            } catch (error: Throwable) {
                AccessibilityDiagnostics.recordCritical(
                    applicationContext,
                    "SERVICE_CONFIG_FAILED",
                    throwable = error,
                    detail = "receiver",
                )
                throw error
            }
        } catch (error: Throwable) {
            AccessibilityDiagnostics.recordCritical(
                applicationContext,
                "SERVICE_INIT_FAILED",
                throwable = error,
            )
            throw error
        }
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Data-quality observation is best effort; any failure is swallowed so it cannot stop the
        // connection from being set up.
        try { DailyDataQualityRepository.from(applicationContext).observe() } catch (_: Throwable) {}
        // Marked connected here but ready only inside observeProtectedPackages, once a
        // configuration has really been applied to the coordinator.
        AccessibilityConnectionState.markConnected()
        AccessibilityDiagnostics.recordCritical(
            applicationContext,
            "SERVICE_CONNECTED",
            detail = "epoch=${AccessibilityConnectionState.epoch}",
        )
        // Each observer launches its own collector in scope and returns at once, so the order of
        // these calls does not delay one another.
        observeProtectedPackages()
        observeRemovalGuard()
        observeStudentBudget()
        startBillingTicker()
        floatingCapsule?.start()
        Log.d(TAG, "service lifecycle=onServiceConnected " +
            "elapsed=${android.os.SystemClock.elapsedRealtime()}")
        ProtectionTrace.log(
            stage = "SERVICE_CONNECTED",
            packageName = applicationContext.packageName,
            detail = "elapsed=${android.os.SystemClock.elapsedRealtime()}",
        )
    }

    /**
     * Builds a coordinator with a new TimeEconomyManager over the shared store. The listener turns
     * the coordinator's block decisions into a BlockActivity launch and turns session ends into a
     * broadcast. It is called from onCreate and from refreshCoordinatorIfIdle.
     */
    private fun newCoordinator(): EnforcementCoordinator {
        val timeEconomyManager = TimeEconomyManager(store = store)
        return EnforcementCoordinator(
            economyManager = timeEconomyManager,
            persistenceStore = store,
            listener = object : EnforcementListener {
                override fun onBlockRequired(packageName: String) {
                    // The analytics visit is closed before any dedupe check, so it is finished
                    // even when no new block screen is launched.
                    ExperienceAnalytics.finishActive(
                        applicationContext,
                        "PROTECTION_BLOCK",
                        coordinator?.currentWalletAvailableSeconds ?: 0L,
                    )
                    AccessibilityDiagnostics.record(
                        applicationContext,
                        "BLOCK_REQUIRED",
                        packageName = packageName,
                    )
                    val now = android.os.SystemClock.elapsedRealtime()
                    // Never launch a duplicate block surface if one is already on screen.
                    if (BlockSurfaceFlag.isVisible) {
                        ProtectionTrace.log(
                            "BLOCK_UI_DEDUPED",
                            packageName,
                            "reason=surfaceAlreadyVisible",
                        )
                        return
                    }
                    // A repeat request for the same package within BLOCK_LAUNCH_IN_FLIGHT_MS is
                    // dropped. For example, with pendingBlockSinceMs = 9_500, a request at 10_300
                    // (age 800) is skipped, while one at 10_400 (age 900, not < 900) launches
                    // again. A request for a different package always launches.
                    if (
                        pendingBlockPackage == packageName &&
                        now - pendingBlockSinceMs < BLOCK_LAUNCH_IN_FLIGHT_MS
                    ) {
                        ProtectionTrace.log(
                            "BLOCK_UI_DEDUPED",
                            packageName,
                            "reason=launchAlreadyStarted ageMs=${now - pendingBlockSinceMs}",
                        )
                        return
                    }
                    // The pending package and time are recorded before startActivity, so a second
                    // request that arrives while this launch is still in flight is suppressed.
                    pendingBlockPackage = packageName
                    pendingBlockSinceMs = now
                    // T6 (enforcement trigger) and T7 (block intent dispatch); the trigger
                    // time is passed to the activity so it can continue the same trace.
                    val t6 = now
                    Log.d(TAG, "latency T6 enforcement_trigger package=$packageName")
                    ProtectionTrace.log(
                        "BLOCK_INTENT_REQUESTED",
                        packageName,
                        "triggeredAt=$t6",
                    )
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
                    // context. SINGLE_TOP with CLEAR_TOP lets an existing BlockActivity instance
                    // be reused rather than stacked. The trigger time and blocked package travel
                    // as extras.
                    val intent = Intent(this@BlockService, BlockActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                        .putExtra(BlockActivity.EXTRA_TRIGGERED_AT_ELAPSED, t6)
                        .putExtra(BlockActivity.EXTRA_BLOCKED_PACKAGE, packageName)
                    val t7 = android.os.SystemClock.elapsedRealtime()
                    Log.d(
                        TAG,
                        "latency T7 block_intent_sent package=$packageName " +
                            "elapsedSinceT6Ms=${t7 - t6}",
                    )
                    try {
                        startActivity(intent)
                    } catch (error: Throwable) {
                        // Clearing the pending package after a failed launch lets the next request
                        // for the same package try again without waiting out the 900 ms window.
                        pendingBlockPackage = null
                        Log.w(TAG, "block activity launch failed package=$packageName", error)
                    }
                }

                override fun onBlockSessionEnded(packageName: String, reason: String) {
                    // Clearing the pending launch lets a later block for the same package open a
                    // block screen immediately.
                    pendingBlockPackage = null
                    Log.d(
                        TAG,
                        "block session ended package=$packageName reason=$reason action=finishBlockActivity",
                    )
                    sendBroadcast(
                        Intent(BlockActivity.ACTION_BLOCK_SESSION_ENDED).apply {
                            // setPackage limits delivery of the session-ended broadcast to this
                            // app's own receivers. The reason travels as an extra.
                            setPackage(applicationContext.packageName)
                            putExtra(BlockActivity.EXTRA_SESSION_END_REASON, reason)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                    )
                }
            },
        )
    }

    private fun observeProtectedPackages() {
        // Re-runs whenever either the user's selected packages or the auth state changes.
        // Membership and VIP expiry decide, through EntitlementManager, which of the selected
        // packages are effective.
        combine(
            store.protectedPackagesFlow(),
            AuthStore.state(applicationContext),
        ) { selected, authState ->
            val policy = EntitlementManager.forMembership(
                membership = authState.membership,
                vipExpireAt = authState.vipExpireAt,
            )
            val effective = selected.effectiveProtectedPackages(policy).effective.toSet()
            // Both sets are passed on: the effective set drives enforcement, while the selected
            // set is kept as configuredPackages and for data-quality reporting.
            selected to effective
        }.onEach { (selected, packages) ->
            try {
                try { DailyDataQualityRepository.from(applicationContext).observeProtectionSet(selected, packages) } catch (_: Throwable) {}
                // Without a coordinator the error goes to the catch below. It records
                // STATE_RESTORE_FAILED and rethrows into the flow's catch, which records again and
                // rethrows, ending this collector; the SupervisorJob keeps the other collectors
                // running.
                val active = coordinator ?: error("coordinator unavailable")
                val wallet = store.loadWallet()
                // A missing wallet counts as 0 available seconds.
                val available = wallet?.availableSeconds ?: 0L
                // The caches are updated before applyProtection, so a coordinator rebuilt later by
                // refreshCoordinatorIfIdle starts from this same package set and balance.
                cachedProtectedPackages = packages
                cachedWalletAvailableSeconds = available
                active.applyProtection(
                    enabled = true,
                    packages = packages,
                    walletAvailableSeconds = available,
                    interactive = screenInteractive,
                    configuredPackages = selected,
                )
                Log.d(TAG, "protection configuration applied packages=${packages.joinToString()}")
                ProtectionTrace.log(
                    stage = "STATE_RESTORED",
                    packageName = applicationContext.packageName,
                    detail = "packages=${packages.joinToString()} wallet=$available",
                )
                AccessibilityDiagnostics.recordCritical(
                    applicationContext,
                    "STATE_RESTORE_SUCCESS",
                )
                // Marked ready on every successful emission, not only the first, right after the
                // configuration has been applied.
                AccessibilityConnectionState.markReady()
                AccessibilityDiagnostics.recordCritical(
                    applicationContext,
                    "SERVICE_READY",
                    detail = "epoch=${AccessibilityConnectionState.epoch}",
                )
            } catch (error: Throwable) {
                AccessibilityDiagnostics.recordCritical(
                    applicationContext,
                    "STATE_RESTORE_FAILED",
                    throwable = error,
                )
                throw error
            }
        }.catch { error ->
            AccessibilityDiagnostics.recordCritical(
                applicationContext,
                "STATE_RESTORE_FAILED",
                throwable = error,
            )
            throw error
        }.launchIn(scope)
    }

    /**
     * The periodic tick picks up what no flow reports: today's learning bonus, the day change and
     * a coordinator rebuilt without a budget.
     */
    private fun observeStudentBudget() {
        // The fourth flow emits Unit at once and then every STUDENT_BUDGET_SYNC_MS. combine emits
        // only after each source has produced a value, then again on any change, so the budget is
        // reapplied at least every 20 s. A failure is logged and ends this collector.
        val usage = StudentUsageStoreProvider.get(applicationContext)
        combine(
            StudentOwnershipStoreProvider.get(applicationContext).state,
            StudentEntertainmentStoreProvider.get(applicationContext).state,
            usage.consumedToday,
            flow { while (true) { emit(Unit); delay(STUDENT_BUDGET_SYNC_MS) } },
        ) { own, policy, consumed, _ -> Triple(own, policy, consumed) }
            .onEach { (own, policy, consumed) -> applyStudentBudget(own, policy, consumed) }
            .catch { Log.w(TAG, "student budget observe failed", it) }
            .launchIn(scope)
    }

    private suspend fun applyStudentBudget(
        own: StudentOwnershipState,
        policy: StudentEntertainmentState,
        consumedToday: Long,
    ) {
        // Without a coordinator this pass is skipped; the next tick (within 20 s) tries again.
        val active = coordinator ?: return
        // Only a parent-managed student device with configured rules has a budget. BLOCKED allows
        // no entertainment time at all, so neither the allowance nor the bonus is added.
        val enabled = own.enabled && own.ownershipType == OwnershipType.PARENT_MANAGED && policy.configured
        // The budget can be active (enabled) but closed. For example, a parent-managed, configured
        // device in BLOCKED mode gives enabled = true and open = false, so tempAllowSeconds and
        // bonus become 0 while the limit still comes from effectiveLimitSeconds. A device that is
        // not parent-managed gives active = false.
        val open = enabled && policy.mode != EntertainmentMode.BLOCKED
        val bonus = if (open) {
            // The student's own facts of today, as the dashboard and the earn tab count them.
            val student = ActivityActorResolver.resolve(own, StudentProfileStoreProvider.get(applicationContext).activeProfileId())
            StudentRewardPolicy.earnedBonusToday(ActivityProjection.todayFactsFor(applicationContext, student.scope), policy)
        } else {
            0L
        }
        // The sink is re-attached on every apply, so a coordinator rebuilt by
        // refreshCoordinatorIfIdle gets it back at the next sync.
        active.setStudentUsageSink(studentUsageSink)
        active.setStudentBudget(
            active = enabled,
            limitSeconds = StudentEntertainmentStoreProvider.get(applicationContext).effectiveLimitSeconds(policy),
            tempAllowSeconds = if (open) policy.tempAllowSeconds else 0L,
            earnedBonusSeconds = bonus,
            consumedSeconds = consumedToday,
            dateKey = StudentUsageStoreProvider.get(applicationContext).todayKey(),
            entertainmentPackages = policy.entertainmentPackages,
        )
    }

    /**
     * Called by the coordinator with the consumed seconds and the date key. The write runs
     * asynchronously in scope, so the caller never waits, and a failed write is only logged.
     */
    private val studentUsageSink: (Long, String) -> Unit = { consumed, dateKey ->
        scope.launch {
            try { StudentUsageStoreProvider.get(applicationContext).setConsumed(consumed, dateKey) } catch (error: Throwable) {
                Log.w(TAG, "student usage write failed", error)
            }
        }
    }

    /**
     * Null until the first state emission. While it is null, detectSettingsRisk returns without
     * classifying anything.
     */
    @Volatile private var removalGuardState: RemovalProtectionState? = null

    private fun observeRemovalGuard() {
        RemovalProtectionStoreProvider.get(applicationContext).state
            .onEach { removalGuardState = it }
            .catch { Log.w(TAG, "removal guard observe failed", it) }
            .launchIn(scope)
    }

    /**
     * The cheap checks come first (settings package, guard loaded, strict mode on), so clocks are
     * read only for events from settings packages under strict lockdown. The package is the
     * effective one, while the class name and text come from the event itself.
     */
    private fun detectSettingsRisk(event: AccessibilityEvent?, effectivePackage: String?) {
        val pkg = effectivePackage ?: return
        if (pkg !in SettingsGuardPolicy.SETTINGS_PACKAGES) return
        val guard = removalGuardState ?: return
        if (!guard.strictEnabled) return
        val nowElapsed = android.os.SystemClock.elapsedRealtime()
        val nowWall = System.currentTimeMillis()
        // Maintenance is assessed against the elapsed clock, a boot identity derived from wall and
        // elapsed time, and the wall clock, over
        // RemovalProtectionPolicy.maintenanceSessionSeconds.
        val bootSession = RemovalCooldownPolicy.bootIdentity(nowWall, nowElapsed)
        val maintenance = ParentMaintenancePolicy.assess(
            startedAtElapsedMs = guard.maintenance.startedAtElapsedMs,
            startedBootIdentity = guard.maintenance.startedBootIdentity,
            startedAtWallMs = guard.maintenance.startedAtWallMs,
            authorized = guard.maintenance.authorized,
            nowElapsedMs = nowElapsed,
            nowBootIdentity = bootSession,
            nowWallMs = nowWall,
            durationSeconds = RemovalProtectionPolicy.maintenanceSessionSeconds,
        )
        // The title is the first non-blank event text. For example, an InstalledAppDetails class
        // with the text "MyTime" gives MYTIME_APP_INFO; no text gives APP_INFO_PAGE; any other
        // text gives OTHER_APP_INFO, which shouldReport never reports.
        val area = SettingsGuardPolicy.classify(
            foregroundPackage = pkg,
            activityClass = event?.className?.toString(),
            windowTitle = event?.text?.firstOrNull { it.isNotBlank() }?.toString(),
            myTimePackage = applicationContext.packageName,
            myTimeLabel = "MyTime",
        )
        if (!SettingsGuardPolicy.shouldReport(area, strictEnabled = guard.strictEnabled, maintenanceActive = maintenance.active)) return
        // The trace states maintenance=false because shouldReport returns true only when
        // maintenance is inactive.
        ProtectionTrace.log("SETTINGS_GUARD", pkg, "area=${area?.label} maintenance=false")
        // The audit record is written asynchronously, and its failures are swallowed, so the event
        // thread is not held up.
        scope.launch {
            try { StudentProtectionAuditStoreProvider.get(applicationContext)
                .record(StudentAuditType.SETTINGS_GUARD_TRIGGERED, area?.label.orEmpty()) } catch (_: Throwable) { }
        }
    }

    /**
     * The first tick comes BILL_INTERVAL_MS after connection. The loop ends when scope is
     * cancelled, since delay then throws and isActive turns false.
     */
    private fun startBillingTicker() {
        scope.launch {
            // Each tick is wrapped so a single failure does not stop billing.
            while (isActive) {
                delay(BILL_INTERVAL_MS)
                try {
                    // The foreground is reconciled before billing, so each tick bills against the
                    // package sampled from the current root rather than only the last event.
                    reconcileForeground()
                    coordinator?.billActiveSession()
                } catch (error: Throwable) {
                    Log.w(TAG, "billing tick failed", error)
                }
            }
        }
    }

    private fun reconcileForeground() {
        val active = coordinator ?: return
        val root = rootInActiveWindow
        // Samples the active-window root directly, without any event, so a foreground change that
        // produced no event is still noticed. Both this sample and ForegroundProbe feed the
        // liveness tracker.
        val globalPackage = root?.packageName?.toString()
        AccessibilityEventLiveness.onRootSampled(globalPackage)
        val independent = ForegroundProbe.currentForeground(applicationContext, screenInteractive)
        AccessibilityEventLiveness.onIndependentForeground(
            packageName = independent,
            wasProtected = independent != null && cachedProtectedPackages.contains(independent),
        )
        val availableSeconds = active.currentWalletAvailableSeconds
        val beforeState = active.snapshot()
        TimeWalletTrace.log(
            "FOREGROUND_RECONCILE",
            buildString {
                append("actualForeground=").append(globalPackage)
                append(" currentBillingPackage=").append(beforeState.currentBillingPackage)
                append(" sessionId=").append(beforeState.spendState.sessionId)
                append(" screenInteractive=").append(screenInteractive)
                append(" availableSeconds=").append(availableSeconds)
                append(" action=")
                append(
                    when {
                        // This action label is computed only for the trace. The real decision is
                        // made by the coordinator's reconcileForeground.
                        !screenInteractive -> "STOP_SCREEN_OFF"
                        globalPackage == null -> "NO_FOREGROUND"
                        globalPackage == applicationContext.packageName && BlockSurfaceFlag.isVisible -> "NO_CHANGE"
                        !cachedProtectedPackages.contains(globalPackage) -> "STOP_NON_PROTECTED"
                        beforeState.currentBillingPackage == globalPackage -> "NO_CHANGE"
                        beforeState.currentBillingPackage == null -> "START_MISSING_SESSION"
                        else -> "SWITCH_SESSION"
                    }
                )
            },
        )
        // While our own block screen is shown, neither analytics nor the coordinator is
        // reconciled, so the block screen does not count as a foreground change.
        if (globalPackage == applicationContext.packageName && BlockSurfaceFlag.isVisible) return
        ExperienceAnalytics.observeForeground(
            applicationContext, globalPackage, cachedProtectedPackages.contains(globalPackage),
            screenInteractive, availableSeconds,
            if (globalPackage == null) "SYSTEM_INTERRUPTION" else "USER_LEFT",
        )
        active.reconcileForeground(
            packageName = globalPackage,
            interactive = screenInteractive,
        )
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // A failure while handling one event is recorded and the event dropped.
        try {
            // Exceptions stay inside this method and are not passed to the accessibility
            // framework.
            dispatchAccessibilityEvent(event)
        } catch (error: Throwable) {
            AccessibilityDiagnostics.recordCritical(
                applicationContext,
                "ACCESSIBILITY_EVENT_FAILED",
                packageName = event?.packageName?.toString(),
                throwable = error,
            )
            Log.e(TAG, "accessibility event failed; event abandoned", error)
        }
    }

    private fun dispatchAccessibilityEvent(event: AccessibilityEvent?) {
        TimeWalletTrace.log(
            "SERVICE_ACCESSIBILITY_EVENT",
            "package=${event?.packageName} eventType=${event?.eventType}",
        )
        AccessibilityDiagnostics.recordEvent(
            applicationContext,
            event?.packageName?.toString(),
            event?.eventType,
        )
        AccessibilityEventLiveness.onAccessibilityEvent(
            packageName = event?.packageName?.toString(),
            protectedPackages = cachedProtectedPackages,
        )
        // t0 to t6 time each step of the event path, from package resolution and the root read
        // through coordinator refresh and effective resolution to the dispatch. They appear only
        // in the latency logs.
        val t0 = android.os.SystemClock.elapsedRealtime()
        // The effective foreground is resolved first and every event is routed to
        // the coordinator; whether a block surface is launched is decided in
        // onBlockRequired.
        val eventPackage = event?.packageName?.toString()
        val t1 = android.os.SystemClock.elapsedRealtime()
        val activeWindowRoot = rootInActiveWindow
        val activeWindowPackage = activeWindowRoot?.packageName?.toString()
        val t2 = android.os.SystemClock.elapsedRealtime()
        // Resolved before chooseEffectiveForegroundPackage, because its isProtectedPackage lambda
        // needs a coordinator.
        val activeCoordinator = refreshCoordinatorIfIdle()
        val t2b = android.os.SystemClock.elapsedRealtime()
        val selectedPackage = chooseEffectiveForegroundPackage(
            eventType = event?.eventType,
            eventPackage = eventPackage,
            activeWindowPackage = activeWindowPackage,
            ownPackage = applicationContext.packageName,
            isProtectedPackage = { pkg -> activeCoordinator.isProtected(pkg) },
        )
        val t3 = android.os.SystemClock.elapsedRealtime()
        val isProtected = selectedPackage != null && activeCoordinator.isProtected(selectedPackage)
        // The capsule gets both the effective package and the raw root package.
        floatingCapsule?.reconcile(
            screenInteractive,
            selectedPackage,
            activeWindowPackage,
        )
        // Analytics sees every event, before the skip branches below can return.
        ExperienceAnalytics.observeForeground(
            applicationContext, selectedPackage, isProtected, screenInteractive,
            activeCoordinator.currentWalletAvailableSeconds,
        )
        val t4 = android.os.SystemClock.elapsedRealtime()
        ProtectionTrace.log(
            stage = "ACCESSIBILITY_EVENT",
            packageName = eventPackage,
            detail = "type=${event?.eventType} activeWindow=$activeWindowPackage effective=$selectedPackage isProtected=$isProtected",
        )
        if (selectedPackage != null) {
            ProtectionTrace.log(
                stage = "FOREGROUND_PACKAGE",
                packageName = selectedPackage,
                detail = "isProtected=$isProtected lastBlocked=${activeCoordinator.lastBlockedPackage} blockSurfaceVisible=${BlockSurfaceFlag.isVisible}",
            )
        }
        Log.d(
            TAG,
            "latency T0-T4 elapsedSinceT0Ms=${t4 - t0} eventType=${event?.eventType} " +
                "eventPackage=$eventPackage activeWindowPackage=$activeWindowPackage " +
                "effectivePackage=$selectedPackage isProtected=$isProtected " +
                "serviceInitialized=${coordinator != null} eventResolveMs=${t1 - t0} " +
                "activeWindowReadMs=${t2 - t1} coordinatorRefreshMs=${t2b - t2} " +
                "effectiveResolveMs=${t3 - t2b} protectedLookupMs=${t4 - t3}",
        )

        // Skipped right after the user chose to leave a block, while stale events for the left
        // package still arrive. Settings detection and dispatch do not run for these events.
        if (isStaleLeaveEvent(eventPackage, activeWindowPackage, selectedPackage, activeCoordinator)) {
            Log.d(
                TAG,
                "accessibility event type=${event?.eventType} package=$eventPackage " +
                    "activeWindow=$activeWindowPackage effective=$selectedPackage isOwn=${selectedPackage == applicationContext.packageName} " +
                    "isProtected=true decision=skip skipReason=leave_stale_event leavingTarget=$leavingBlockedPackage " +
                    "lastBlocked=${activeCoordinator.lastBlockedPackage}",
            )
            return
        }

        // Runs before the own-block-screen skip, but that order has no effect, because settings
        // packages are never our own package.
        detectSettingsRisk(event, selectedPackage)

        // Events from our own block screen are not forwarded to the coordinator and do not clear
        // the leave window.
        if (selectedPackage == applicationContext.packageName && BlockSurfaceFlag.isVisible) {
            Log.d(
                TAG,
                "accessibility event type=${event?.eventType} package=$eventPackage " +
                    "activeWindow=$activeWindowPackage effective=$selectedPackage isOwn=true " +
                    "isProtected=false decision=skip skipReason=block_surface_visible " +
                    "leavingTarget=$leavingBlockedPackage lastBlocked=${activeCoordinator.lastBlockedPackage}",
            )
            return
        }
        Log.d(
            TAG,
            "accessibility event type=${event?.eventType} package=$eventPackage " +
                "activeWindow=$activeWindowPackage effective=$selectedPackage isOwn=${selectedPackage == applicationContext.packageName} " +
                "isProtected=$isProtected decision=dispatch leavingTarget=$leavingBlockedPackage " +
                "lastBlocked=${activeCoordinator.lastBlockedPackage}",
        )

        val t5 = android.os.SystemClock.elapsedRealtime()
        // A null effective package is never forwarded, so an event with neither a package nor a
        // root changes nothing.
        if (selectedPackage != null) {
            // Every trackable foreground change goes to the coordinator.
            activeCoordinator.onWindowStateChanged(selectedPackage, true)
            val t6 = android.os.SystemClock.elapsedRealtime()
            Log.d(
                TAG,
                "latency T5-T6 elapsedSinceT0Ms=${t6 - t0} eventType=${event?.eventType} " +
                    "eventPackage=$eventPackage activeWindowPackage=$activeWindowPackage " +
                    "effectivePackage=$selectedPackage isProtected=$isProtected " +
                    "decision=dispatched policyDecisionMs=${t5 - t4} " +
                    "coordinatorTriggerMs=${t6 - t5}",
            )
            // Any foreground event that is neither our own app nor the launcher
            // ends the leave-block window.
            if (leavingBlockedPackage != null &&
                selectedPackage != applicationContext.packageName &&
                !transientPolicy.isLauncher(selectedPackage)
            ) {
                // A real app reaching the foreground ends the leave window. Our own app and the
                // launcher leave it open, because both are expected during the leave transition.
                leavingBlockedPackage = null
            }
        }
    }

    override fun onInterrupt() {
        // The disconnect is counted as best effort, the analytics visit is closed, and then the
        // coordinator is torn down and the capsule stopped.
        try { DailyDataQualityRepository.from(applicationContext).recordAccessibilityDisconnect() } catch (_: Throwable) {}
        ExperienceAnalytics.finishActive(
            applicationContext, "SYSTEM_INTERRUPTION",
            coordinator?.currentWalletAvailableSeconds ?: 0L,
        )
        AccessibilityDiagnostics.record(applicationContext, "SERVICE_INTERRUPT", detail = "epoch=${AccessibilityConnectionState.epoch}")
        Log.d(TAG, "service lifecycle=onInterrupt elapsed=${android.os.SystemClock.elapsedRealtime()}")
        ProtectionTrace.log(
            stage = "SERVICE_INTERRUPTED",
            packageName = null,
            detail = "elapsed=${android.os.SystemClock.elapsedRealtime()}",
        )
        coordinator?.teardown()
        floatingCapsule?.stop()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // Only marks the connection state and logs; clean-up happens in onDestroy.
        AccessibilityConnectionState.markDisconnected()
        AccessibilityDiagnostics.record(applicationContext, "SERVICE_UNBOUND", detail = "epoch=${AccessibilityConnectionState.epoch}")
        Log.d(TAG, "service lifecycle=onUnbind epoch=${AccessibilityConnectionState.epoch}")
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        try { DailyDataQualityRepository.from(applicationContext).recordAccessibilityDisconnect() } catch (_: Throwable) {}
        ExperienceAnalytics.finishActive(
            applicationContext, "SYSTEM_INTERRUPTION",
            coordinator?.currentWalletAvailableSeconds ?: 0L,
        )
        AccessibilityConnectionState.markDisconnected()
        AccessibilityDiagnostics.record(applicationContext, "SERVICE_DESTROY", detail = "epoch=${AccessibilityConnectionState.epoch}")
        Log.d(TAG, "service lifecycle=onDestroy elapsed=${android.os.SystemClock.elapsedRealtime()}")
        ProtectionTrace.log(
            stage = "SERVICE_DESTROYED",
            packageName = null,
            detail = "elapsed=${android.os.SystemClock.elapsedRealtime()}",
        )
        // Unregistering may throw if registration never happened (onCreate failed earlier), so
        // failures are ignored. The coordinator is torn down and scope cancelled, stopping every
        // collector and the billing ticker, before super.onDestroy.
        try { unregisterReceiver(screenReceiver) } catch (_: Throwable) {}
        try { unregisterReceiver(blockActionReceiver) } catch (_: Throwable) {}
        coordinator?.teardown()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Screen off marks the screen non-interactive, stops billing through the coordinator, closes
     * the analytics visit and hides the capsule. Both SCREEN_ON and USER_PRESENT mark the screen
     * interactive again.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_SCREEN_OFF -> {
                    screenInteractive = false
                    // Screen off stops billing and ends the current analytics visit.
                    Log.d(TAG, "screen off: stopping billing")
                    coordinator?.setScreenOn(false)
                    ExperienceAnalytics.finishActive(
                        applicationContext,
                        "SCREEN_OFF",
                        coordinator?.currentWalletAvailableSeconds ?: 0L,
                    )
                    floatingCapsule?.reconcile(false)
                }
                Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON -> {
                    screenInteractive = true
                    coordinator?.setScreenOn(true)
                    floatingCapsule?.reconcile(true)
                }
            }
        }
    }

    /**
     * Returns the active coordinator, creating one if none exists and
     * re-applying the cached protection configuration to it.
     */
    private fun refreshCoordinatorIfIdle(): EnforcementCoordinator {
        // The fast path returns the existing coordinator.
        val existing = coordinator
        if (existing != null) return existing
        // A rebuilt coordinator starts from the cached package set and balance, which are empty
        // and 0 if no protection emission has happened yet. configuredPackages is null because the
        // selected set is not cached. The student budget is re-applied only by the next periodic
        // sync.
        val rebound = newCoordinator().apply {
            applyProtection(
                enabled = true,
                packages = cachedProtectedPackages,
                walletAvailableSeconds = cachedWalletAvailableSeconds,
                interactive = screenInteractive,
                configuredPackages = null,
            )
        }
        coordinator = rebound
        return rebound
    }

    /**
     * Written only by the listener's onBlockRequired and onBlockSessionEnded, to dedupe block
     * launches within BLOCK_LAUNCH_IN_FLIGHT_MS.
     */
    private var pendingBlockPackage: String? = null
    private var pendingBlockSinceMs: Long = 0L
    /**
     * Set by the leave broadcast and cleared once a non-own, non-launcher package reaches the
     * foreground. isStaleLeaveEvent reads it.
     */
    private var leavingBlockedPackage: String? = null

    private val blockActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                ACTION_LEAVE_BLOCK -> {
                    // Captures whichever package the coordinator blocked last. If none has been
                    // blocked, target is null and no leave window opens.
                    val target = coordinator?.lastBlockedPackage
                    leavingBlockedPackage = target
                    Log.d(TAG, "leave action triggered target=$target launcherRequested=true")
                }
            }
        }
    }

    /**
     * An event is stale after the user chose to leave a block when both the
     * event package and the effective package are the protected package being
     * left, while the active window is still our own app or the launcher.
     */
    private fun isStaleLeaveEvent(
        eventPkg: String?,
        activeWindow: String?,
        effectivePackage: String?,
        active: EnforcementCoordinator,
    ): Boolean {
        // With no leave target, nothing is stale. For example, after leaving P, a
        // TYPE_WINDOW_STATE_CHANGED event from protected P while the root is our own package
        // resolves to P, so both packages equal P and the event is skipped.
        val target = leavingBlockedPackage ?: return false
        if (eventPkg != target || effectivePackage != target || !active.isProtected(target)) return false
        return activeWindow == applicationContext.packageName ||
            transientPolicy.isLauncher(activeWindow)
    }

    companion object {
        const val TAG = "MYTIME_SPEND"
        /**
         * Interval between billing ticks, which also reconcile the foreground from the root
         * window.
         */
        const val BILL_INTERVAL_MS: Long = 5_000L
        /**
         * Window during which a repeat block request for the same package is treated as the launch
         * already under way.
         */
        const val BLOCK_LAUNCH_IN_FLIGHT_MS: Long = 900L
        /**
         * Longest gap between student budget re-applications when none of the budget flows
         * changes.
         */
        const val STUDENT_BUDGET_SYNC_MS: Long = 20_000L
        /**
         * The only action blockActionReceiver acts on; it opens the leave window for the last
         * blocked package.
         */
        const val ACTION_LEAVE_BLOCK = "com.obvovo.action.LEAVE_BLOCK"
    }
}
