/*
 * Lists the three levels of precision that a SessionTimelineItem can be tagged with.
 */
package com.obvovo.insight

enum class SessionPrecision {
    PRECISE,
    LEGACY_SETTLEMENT_ONLY,
    LOW_CONFIDENCE
}
