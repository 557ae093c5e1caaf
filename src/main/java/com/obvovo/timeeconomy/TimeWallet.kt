/*
 * An immutable wallet snapshot in seconds, with cap bounds of 300, 1800 and 10800 seconds.
 * grantReward uses 1800 when the store gives no cap.
 */
package com.obvovo.timeeconomy

data class TimeWallet(
    val availableSeconds: Long = 0L,
    val earnedTodaySeconds: Long = 0L,
    val spentTodaySeconds: Long = 0L,
) {
    companion object {
        const val MIN_MAX_AVAILABLE_SECONDS: Long = 5L * 60L
        const val DEFAULT_MAX_AVAILABLE_SECONDS: Long = 30L * 60L
        const val MAX_MAX_AVAILABLE_SECONDS: Long = 3L * 60L * 60L
        const val WALLET_AVAILABLE: String = "wallet_available_seconds"
        const val WALLET_EARNED_TODAY: String = "wallet_earned_today"
        const val WALLET_SPENT_TODAY: String = "wallet_spent_today"
    }
}
