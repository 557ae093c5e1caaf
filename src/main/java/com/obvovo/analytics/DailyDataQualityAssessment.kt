/*
 * Pairs a day's quality statuses with their reasons; candidacy depends only on the CANDIDATE
 * status.
 */
package com.obvovo.analytics

data class DailyDataQualityAssessment(
    val statuses: Set<DailyDataQualityStatus>,
    val reasons: Set<DailyDataQualityReason>
) {
    fun isCandidate(): Boolean = statuses.contains(DailyDataQualityStatus.CANDIDATE)
}
