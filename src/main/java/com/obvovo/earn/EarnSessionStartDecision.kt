/*
 * Holds the three outcomes of the start guard. Both non-new outcomes carry the stored session that
 * decided them.
 */
package com.obvovo.earn

sealed class EarnSessionStartDecision {
    data object StartNew : EarnSessionStartDecision()
    data class ResumeExisting(val session: EarnSession) : EarnSessionStartDecision()
    data class BlockedByDifferentSession(val session: EarnSession) : EarnSessionStartDecision()
}
