package com.obvovo.analytics

/**
 * A local-device observation for daily data quality accounting.
 */
data class DailyDataQualityRecord(
    val localDate: String,
    val firstObservedAt: Long,
    val lastObservedAt: Long,
    val appVersionCode: Int,
    val timezoneId: String,
    val hadAccessibilityDisconnect: Boolean = false,
    val hadServiceInterruption: Boolean = false,
    val hadProtectionDisabled: Boolean = false,
    val hadProtectedSetChange: Boolean = false,
    val hadWalletZero: Boolean = false,
    val protectionSetFingerprint: String? = null
)
