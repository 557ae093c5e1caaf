/*
 * How precisely a wallet entry is described: as a legacy event or by V1 session metadata.
 */
package com.obvovo.timeeconomy

enum class WalletEntryPrecision {
    LEGACY_EVENT,
    SESSION_METADATA_V1
}
