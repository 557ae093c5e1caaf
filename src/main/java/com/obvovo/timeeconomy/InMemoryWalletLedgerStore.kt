/*
 * Keeps the wallet, ledger entries, claim keys, protected packages, the max-available cap and a
 * running earn session in memory. Each method is synchronized on the store, so calls from
 * different threads see one consistent state. Nothing outlives the object: a new store starts with
 * the given wallet and packages, an empty ledger, no claims and the default cap.
 */
package com.obvovo.timeeconomy

import com.obvovo.earn.EarnSession

class InMemoryWalletLedgerStore(
    wallet: TimeWallet? = null,
    protectedPackages: Set<String> = emptySet()
) : WalletLedgerStore {
    private var storedWallet = wallet
    private var storedProtectedPackages = protectedPackages
    private val walletEntries = mutableListOf<WalletEntry>()
    private val claimed = mutableSetOf<String>()
    private var maxAvailableSeconds = TimeWallet.DEFAULT_MAX_AVAILABLE_SECONDS
    private var runningEarnSession: EarnSession? = null

    @Synchronized
    override fun loadWallet(): TimeWallet? = storedWallet

    @Synchronized
    override fun saveWallet(wallet: TimeWallet) {
        storedWallet = wallet
    }

    @Synchronized
    override fun loadMaxAvailableSeconds(): Long = maxAvailableSeconds

    @Synchronized
    override fun saveMaxAvailableSeconds(seconds: Long) {
        // Kept between 5 minutes and 3 hours.
        maxAvailableSeconds = seconds.coerceIn(TimeWallet.MIN_MAX_AVAILABLE_SECONDS, TimeWallet.MAX_MAX_AVAILABLE_SECONDS)
    }

    @Synchronized
    override fun appendEntry(entry: WalletEntry) {
        walletEntries += entry
    }

    /**
     * Returns a copy, so later appends do not change a list already handed out.
     */
    @Synchronized
    override fun entries(): List<WalletEntry> = walletEntries.toList()

    @Synchronized
    override fun isClaimed(claimKey: String): Boolean = claimKey in claimed

    @Synchronized
    override fun markClaimed(claimKey: String) {
        // Adding a key twice has no effect, and isClaimed stays true.
        claimed += claimKey
    }

    @Synchronized
    override fun loadProtectedPackages(): Set<String> = storedProtectedPackages

    @Synchronized
    override fun saveProtectedPackages(packages: Set<String>) {
        storedProtectedPackages = packages
    }

    @Synchronized
    override fun loadRunningEarnSession(): EarnSession? = runningEarnSession

    @Synchronized
    override fun saveRunningEarnSession(session: EarnSession?) {
        runningEarnSession = session
    }
}
