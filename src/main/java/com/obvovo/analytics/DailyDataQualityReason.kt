/*
 * Lists the reasons that can be attached to a day's data quality assessment.
 */
package com.obvovo.analytics

enum class DailyDataQualityReason {
    ACCESSIBILITY_DISCONNECT,
    SERVICE_INTERRUPTION,
    PROTECTION_DISABLED,
    PROTECTED_SET_CHANGED,
    WALLET_ZERO,
    FIRST_OBSERVATION_AFTER_DAY_START,
    NO_SPEND_OBSERVED
}
