package com.obvovo

/**
 * Foreground gate for block-surface teardown: a session may end while the block Activity
 * is top-most, but it must not finish until the surface leaves the foreground.
 */
class BlockSurfaceLifecycle {
    private var resumed = false
    private var pendingReason: String? = null

    val isPendingFinish: Boolean get() = pendingReason != null

    fun onResume() {
        resumed = true
    }

    fun onPause() {
        resumed = false
    }

    /**
     * @return true when the caller may finish immediately (activity was not foreground).
     */
    fun onSessionEnded(reason: String): Boolean {
        // The reason is stored even when true is returned; a later reason replaces an earlier one.
        pendingReason = reason
        // True only when not resumed; when resumed, the caller must wait for onPause.
        return !resumed
    }

    fun takePendingFinish(): String? {
        val reason = pendingReason
        if (reason == null) return null
        // Cleared on take, so each stored reason is handed out at most once.
        pendingReason = null
        return reason
    }
}
