/*
 * Storage contract for the wallet, its protected packages, balance cap, running earn session,
 * entry log and claim keys.
 */
package com.obvovo.timeeconomy

import com.obvovo.earn.EarnSession

interface WalletLedgerStore {
    fun loadWallet(): TimeWallet?
    fun saveWallet(wallet: TimeWallet)
    fun loadProtectedPackages(): Set<String>
    fun saveProtectedPackages(packages: Set<String>)
    /**
     * With these defaults, a store that cannot hold a cap uses the wallet's default cap and
     * quietly drops saves.
     */
    fun loadMaxAvailableSeconds(): Long = TimeWallet.DEFAULT_MAX_AVAILABLE_SECONDS
    fun saveMaxAvailableSeconds(seconds: Long) = Unit
    fun loadRunningEarnSession(): EarnSession?
    fun saveRunningEarnSession(session: EarnSession?)
    fun appendEntry(entry: WalletEntry)
    fun entries(): List<WalletEntry>
    fun isClaimed(claimKey: String): Boolean
    fun markClaimed(claimKey: String)
}
