/*
 * A ledger record of one wallet change, with the balance after it.
 */
package com.obvovo.timeeconomy

data class WalletEntry(
    val id: String,
    val type: WalletEntryType,
    val amountSeconds: Long,
    val timestamp: Long,
    val source: String,
    val referenceId: String,
    val balanceAfter: Long,
    val metadata: SessionMetadata? = null
) {
    val precision: WalletEntryPrecision
        get() = when (metadata?.metadataVersion) {
            SessionMetadata.METADATA_VERSION_V1 -> WalletEntryPrecision.SESSION_METADATA_V1
            else -> WalletEntryPrecision.LEGACY_EVENT
        }
}
