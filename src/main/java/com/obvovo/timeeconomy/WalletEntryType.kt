/*
 * The kinds of wallet ledger entry: earning, spending or an adjustment.
 */
package com.obvovo.timeeconomy

enum class WalletEntryType {
    EARN,
    SPEND,
    ADJUSTMENT
}
