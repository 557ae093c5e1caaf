package com.obvovo.student

/**
 * Calm parent-facing summary of this device’s Student mode + MyTime protection state.
 */
data class StudentParentSummary(
    val overallStatus: StudentParentOverallStatus,
    val headline: String,
    val subline: String,
    val entertainmentRow: StudentParentStatusRow,
    val strongProtectionRow: StudentParentStatusRow,
    val action: StudentParentSummaryAction,
    /** Safety facts that remain visible even when everything looks healthy. */
    val safetySummaryLine: String,
)
