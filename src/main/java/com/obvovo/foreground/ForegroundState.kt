/*
 * Closed set of foreground outcomes: a protected package with an interactive flag, an unprotected
 * (possibly null) package, or unknown.
 */
package com.obvovo.foreground

sealed class ForegroundState {
    data class ProtectedActive(
        val packageName: String,
        val interactive: Boolean
    ) : ForegroundState()

    data class Unprotected(val packageName: String?) : ForegroundState()

    data object Unknown : ForegroundState()
}
