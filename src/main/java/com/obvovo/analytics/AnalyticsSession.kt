/*
 * Records one app session with its timing, wallet balance at start and end, and how it ended.
 */
package com.obvovo.analytics

data class AnalyticsSession(
    val sessionId: String,
    val packageName: String,
    val startedAt: Long,
    val endedAt: Long,
    val durationMs: Long,
    val walletAtStart: Long,
    val walletAtEnd: Long,
    val endReason: String,
    val wasProtected: Boolean,
    val wasEffective: Boolean
)
