package com.obvovo.insight

data class SpendBreakdown(
    val source: String,
    val spentSeconds: Long,
    val spendCount: Int,
    val sharePermille: Int
) {
    companion object {
        /**
         * Compile-time constant: callers inline it, so changes need recompiling them.
         */
        const val RECOVERY_MARKER = "RECONSTRUCTED_V06"
    }
}
