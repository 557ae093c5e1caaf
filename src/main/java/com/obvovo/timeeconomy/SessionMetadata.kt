/*
 * Describes one settled session: start, end and settle times, its length in seconds, optional
 * package, earn type and measured usage, and how confident its time range is.
 */
package com.obvovo.timeeconomy

data class SessionMetadata(
    val sessionStartedAt: Long,
    val sessionEndedAt: Long,
    val durationSeconds: Long,
    val settledAt: Long,
    val metadataVersion: Int = METADATA_VERSION_V1,
    val packageName: String? = null,
    val earnType: String? = null,
    val timeRangeConfidence: TimeRangeConfidence = TimeRangeConfidence.HIGH,
    val measuredUsageSeconds: Long? = null
) {
    companion object {
        const val METADATA_VERSION_V1 = 1
        const val CUTOVER_MARKER = "session_metadata_v1_enabled_at"
    }
}
