package com.obvovo.enforcement

/** Process-wide flag for whether the block overlay is currently visible. */
object BlockSurfaceFlag {
    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    @Volatile
    var isVisible: Boolean = false
        private set

    fun notifyShown() {
        isVisible = true
    }

    fun notifyHidden() {
        isVisible = false
    }
}
