/*
 * Labels that assess may attach to a single day, several at once.
 */
package com.obvovo.analytics

enum class DailyDataQualityStatus {
    CURRENT_PARTIAL_DAY,
    CANDIDATE,
    KNOWN_COVERAGE_GAP,
    PROTECTION_DISABLED,
    CONFIGURATION_CHANGED,
    SUPPLY_CONSTRAINED,
    INSUFFICIENT_EVIDENCE,
}
