/*
 * Classifies window-change events into a ForegroundState and records when it last changed,
 * starting as Unknown. onWindowStateChanged is the only writer, onPipReclaim replays a package
 * through it as interactive, and resolve, currentState and stateAgeMs only read the result.
 */
package com.obvovo.foreground

import com.obvovo.timeeconomy.ElapsedRealtimeClock

class ForegroundStateResolver(
    private val clock: ElapsedRealtimeClock = ElapsedRealtimeClock(),
    private val transientPolicy: TransientSystemPackagePolicy = TransientSystemPackagePolicy(),
    private val isProtectedPackage: (String) -> Boolean = { false }
) {
    private var state: ForegroundState = ForegroundState.Unknown
    private var stateSince: Long = clock.now()

    fun resolve(): ForegroundState = state

    val currentState: ForegroundState
        get() = state

    fun onWindowStateChanged(packageName: String?, interactive: Boolean): ForegroundState {
        // Transient system windows (keyboards, permission dialogs) keep an active protected session
        if (transientPolicy.isTransient(packageName) && state is ForegroundState.ProtectedActive) {
            return state
        }

        // Branch order matters: a non-interactive event always gives Unknown, and a null or
        // launcher package is Unprotected before the protected predicate is consulted.
        state = when {
            !interactive -> ForegroundState.Unknown
            packageName == null || transientPolicy.isLauncher(packageName) -> ForegroundState.Unprotected(packageName)
            isProtectedPackage(packageName) -> ForegroundState.ProtectedActive(packageName, interactive = true)
            else -> ForegroundState.Unprotected(packageName)
        }
        // The transient early return skips this line, so the protected session keeps its original
        // age.
        stateSince = clock.now()
        return state
    }

    fun onPipReclaim(packageName: String): ForegroundState = onWindowStateChanged(packageName, interactive = true)

    fun stateAgeMs(): Long = clock.now() - stateSince
}
