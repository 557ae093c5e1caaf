/*
 * Records a settlement: the seconds requested and charged, and the wallet before and after.
 */
package com.obvovo.timeeconomy

data class WalletSettlement(
    val requestedSeconds: Long,
    val chargedSeconds: Long,
    val before: TimeWallet,
    val after: TimeWallet
)
