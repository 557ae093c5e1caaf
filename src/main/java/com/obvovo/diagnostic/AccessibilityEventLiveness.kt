package com.obvovo.diagnostic

import java.util.concurrent.atomic.AtomicLong

/**
 * TYPE_ACCESSIBILITY_EVENT liveness probe — in-memory timestamps only.
 *
 * Verdict logic: INSUFFICIENT when the independent foreground source did not see a protected package
 * (so we have no evidence real user interaction happened at all). SUSPECTED_DEAD only when a
 * protected app was independently in the foreground AND neither a third-party root, an external
 * event nor a protected event was recorded within the grace period. Events from system or own
 * packages are not counted as evidence of liveness.
 */
object AccessibilityEventLiveness {

    /**
     * Freshness window used by diagnosticLine; callers of currentVerdict pass their own.
     */
    internal const val DEFAULT_GRACE_MS = 20_000L

    /**
     * Epoch milliseconds; 0 means never recorded, which diagnosticLine prints as "never".
     */
    private val lastAnyEventAt = AtomicLong(0L)
    private val lastExternalEventAt = AtomicLong(0L)
    private val lastProtectedEventAt = AtomicLong(0L)
    private val lastThirdPartyRootAt = AtomicLong(0L)

    private val lastIndependentCheckAt = AtomicLong(0L)
    @Volatile private var independentForegroundPackage: String? = null
    @Volatile private var independentForegroundWasProtected = false

    // ── Recording ─────────────────────────────────────────────────────────────

    fun onAccessibilityEvent(packageName: String?, protectedPackages: Set<String>) {
        // Wall-clock time, so a backward clock change makes ages negative, and a negative age
        // still counts as fresh.
        val now = System.currentTimeMillis()
        lastAnyEventAt.set(now)
        // Null packages count as system or own, so they only refresh lastAnyEventAt.
        if (!isSystemOrOwn(packageName)) {
            lastExternalEventAt.set(now)
            if (packageName != null && packageName in protectedPackages) {
                lastProtectedEventAt.set(now)
            }
        }
    }

    /** Records a sampled root package; only third-party roots update the timestamp. */
    fun onRootSampled(rootPackage: String?) {
        if (rootPackage != null && !isSystemOrOwn(rootPackage)) {
            lastThirdPartyRootAt.set(System.currentTimeMillis())
        }
    }

    /** Records the independently observed foreground package and whether it is protected. */
    fun onIndependentForeground(packageName: String?, wasProtected: Boolean) {
        // The protected flag stays set until the next call; evaluate does not check how old
        // lastIndependentCheckAt is.
        lastIndependentCheckAt.set(System.currentTimeMillis())
        independentForegroundPackage = packageName
        independentForegroundWasProtected = wasProtected
    }

    // ── Query ─────────────────────────────────────────────────────────────────

    fun snapshotState(): EventLivenessState = EventLivenessState(
        lastAnyEventAt = lastAnyEventAt.get(),
        lastExternalEventAt = lastExternalEventAt.get(),
        lastProtectedEventAt = lastProtectedEventAt.get(),
        lastThirdPartyRootAt = lastThirdPartyRootAt.get(),
        lastIndependentCheckAt = lastIndependentCheckAt.get(),
        independentForegroundWasProtected = independentForegroundWasProtected,
        independentForegroundPackage = independentForegroundPackage,
    )

    /**
     * INSUFFICIENT is checked first, so it wins even when every third-party signal is fresh.
     */
    fun evaluate(state: EventLivenessState, now: Long, graceMs: Long): EventLivenessVerdict {
        // No independent protected signal → we have no evidence real interaction occurred.
        if (!state.independentForegroundWasProtected) return EventLivenessVerdict.INSUFFICIENT

        // A protected app was in the foreground; any fresh third-party signal counts as alive.
        val thirdPartyRootFresh = now - state.lastThirdPartyRootAt <= graceMs
        // A zero timestamp gives an age equal to now, so it is fresh only if graceMs is at least
        // that large.
        val externalEventFresh = now - state.lastExternalEventAt <= graceMs
        val protectedEventFresh = now - state.lastProtectedEventAt <= graceMs

        // lastAnyEventAt does not affect the verdict, because system and own events prove nothing.
        return if (thirdPartyRootFresh || externalEventFresh || protectedEventFresh) {
            EventLivenessVerdict.LIVE
        } else {
            EventLivenessVerdict.SUSPECTED_DEAD
        }
    }

    fun currentVerdict(graceMs: Long): EventLivenessVerdict =
        evaluate(snapshotState(), System.currentTimeMillis(), graceMs)

    fun diagnosticLine(): String {
        val s = snapshotState()
        val now = System.currentTimeMillis()
        // Example: now = 50_000 and t = 48_500 gives "1500ms".
        fun age(t: Long) = if (t == 0L) "never" else "${now - t}ms"
        return "EVENT_LIVENESS any=${age(s.lastAnyEventAt)} ext=${age(s.lastExternalEventAt)} " +
            "protected=${age(s.lastProtectedEventAt)} thirdPartyRoot=${age(s.lastThirdPartyRootAt)} " +
            "indep=${s.independentForegroundPackage}(protected=${s.independentForegroundWasProtected}) " +
            "verdict=${currentVerdict(DEFAULT_GRACE_MS)}"
    }
}

/**
 * Null is treated as system or own, so an unknown source never counts as liveness evidence.
 */
internal fun isSystemOrOwn(packageName: String?): Boolean {
    if (packageName == null) return true
    return packageName == "com.obvovo.next" ||
        packageName.startsWith("com.miui.") ||
        packageName.startsWith("com.android.") ||
        packageName.startsWith("com.xiaomi.") ||
        packageName.startsWith("miui.") ||
        packageName == "android" ||
        packageName == "com.google.android.apps.nexuslauncher" ||
        packageName == "com.android.launcher" ||
        packageName == "com.miui.home"
}
