/*
 * Keeps a wallet of available, earned-today and spent-today seconds: rewards are credited and
 * entertainment spending is debited, and each change is mirrored to a WalletLedgerStore when one
 * is given. Each change reloads the wallet from the store, clamps the requested amount, saves the
 * new wallet, and appends a ledger entry only when the amount is positive. Each change is traced
 * at its start and at its commit through WalletMutationCoordinator. The two changing methods hold
 * this instance's monitor first and then WalletMutationCoordinator.lock, in that order. Without a
 * store, the in-memory wallet is the only state and the ledger stays empty.
 */
package com.obvovo.timeeconomy

class TimeEconomyManager(
    initialWallet: TimeWallet = TimeWallet(),
    private val store: WalletLedgerStore? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    // A wallet the store already holds wins over initialWallet; this initializer runs before the
    // init block below.
    private var wallet: TimeWallet = store?.loadWallet() ?: initialWallet

    init {
        // Writes the chosen wallet back, so the store holds a wallet from construction onward even
        // if it returned none.
        store?.saveWallet(wallet)
    }

    // Adopts the store's wallet whenever it returns one, so each computation starts from the saved
    // state; a null result keeps the in-memory wallet.
    @Synchronized
    private fun syncFromStore() {
        val persisted = store?.loadWallet()
        if (persisted != null) {
            wallet = persisted
        }
    }

    @Synchronized
    fun currentWallet(): TimeWallet {
        syncFromStore()
        return wallet
    }

    @Synchronized
    fun grantReward(
        seconds: Long,
        source: String = "EarnManager.grantReward",
        referenceId: String = "manual",
        claimKey: String? = null,
        metadata: SessionMetadata? = null,
    ): Boolean {
        return synchronized(WalletMutationCoordinator.lock) {
            WalletMutationCoordinator.trace("EARN_BEGIN", referenceId, "delta=$seconds")
            require(seconds >= 0) { "seconds must be non-negative" }
            syncFromStore()
            val before = wallet
            // If the claim key is already marked, the method returns false before any change and
            // without the EARN_COMMIT trace; a null key skips this check.
            if (claimKey != null && store?.isClaimed(claimKey) == true) {
                return false
            }
            val cap = store?.loadMaxAvailableSeconds() ?: TimeWallet.DEFAULT_MAX_AVAILABLE_SECONDS
            // The credit is cut to the room left under the cap. With cap 1800, 1700 available and
            // a request of 300, headroom is 100 and 100 is accepted; a balance already above the
            // cap gives 0.
            val headroom = (cap - wallet.availableSeconds).coerceAtLeast(0L)
            val acceptedSeconds = minOf(seconds, headroom)
            wallet = wallet.copy(
                availableSeconds = wallet.availableSeconds + acceptedSeconds,
                earnedTodaySeconds = wallet.earnedTodaySeconds + acceptedSeconds,
            )
            store?.saveWallet(wallet)
            // When 0 seconds are accepted, the unchanged wallet is still saved, the claim key is
            // still marked and true is returned, but no ledger entry is written.
            if (acceptedSeconds > 0L) {
                store?.appendEntry(
                    WalletEntry(
                        id = entryId(WalletEntryType.EARN, referenceId),
                        type = WalletEntryType.EARN,
                        amountSeconds = acceptedSeconds,
                        timestamp = nowMillis(),
                        source = source,
                        referenceId = referenceId,
                        balanceAfter = wallet.availableSeconds,
                        metadata = metadata,
                    ),
                )
            }
            // The key is marked only after the wallet is saved, so if the save throws, the key
            // stays unclaimed.
            if (claimKey != null) {
                store?.markClaimed(claimKey)
            }
            WalletMutationCoordinator.trace(
                "EARN_COMMIT",
                referenceId,
                "delta=$acceptedSeconds walletBefore=${before.availableSeconds} walletAfter=${wallet.availableSeconds} " +
                    "earnedBefore=${before.earnedTodaySeconds} earnedAfter=${wallet.earnedTodaySeconds} " +
                    "spentBefore=${before.spentTodaySeconds} spentAfter=${wallet.spentTodaySeconds}",
            )
            true
        }
    }

    @Synchronized
    fun recordEntertainmentSpend(
        seconds: Long,
        source: String = "recordEntertainmentSpend",
        referenceId: String = "spend",
        metadata: SessionMetadata? = null,
    ): WalletSettlement {
        return synchronized(WalletMutationCoordinator.lock) {
            WalletMutationCoordinator.trace("SPEND_BEGIN", referenceId, "delta=$seconds")
            require(seconds >= 0) { "seconds must be non-negative" }
            syncFromStore()
            val before = wallet
            val remainingBefore = wallet.availableSeconds
            // A spend never takes the balance below zero: a request of 500 with 200 available
            // charges 200 and leaves 0.
            val cappedSpend = minOf(seconds, remainingBefore).coerceAtLeast(0L)
            wallet = wallet.copy(
                availableSeconds = wallet.availableSeconds - cappedSpend,
                spentTodaySeconds = wallet.spentTodaySeconds + cappedSpend,
            )
            store?.saveWallet(wallet)
            if (cappedSpend > 0L) {
                // The entry's metadata copy records the charged amount, not the requested one, as
                // measuredUsageSeconds.
                store?.appendEntry(
                    WalletEntry(
                        id = entryId(WalletEntryType.SPEND, referenceId),
                        type = WalletEntryType.SPEND,
                        amountSeconds = cappedSpend,
                        timestamp = nowMillis(),
                        source = source,
                        referenceId = referenceId,
                        balanceAfter = wallet.availableSeconds,
                        metadata = metadata?.copy(
                            measuredUsageSeconds = cappedSpend,
                        ),
                    ),
                )
            }
            WalletMutationCoordinator.trace(
                "SPEND_COMMIT",
                referenceId,
                "delta=$cappedSpend walletBefore=${before.availableSeconds} walletAfter=${wallet.availableSeconds} " +
                    "earnedBefore=${before.earnedTodaySeconds} earnedAfter=${wallet.earnedTodaySeconds} " +
                    "spentBefore=${before.spentTodaySeconds} spentAfter=${wallet.spentTodaySeconds}",
            )
            // requestedSeconds and chargedSeconds differ whenever the balance could not cover the
            // request.
            WalletSettlement(
                requestedSeconds = seconds,
                chargedSeconds = cappedSpend,
                before = before,
                after = wallet,
            )
        }
    }

    fun ledgerEntries(): List<WalletEntry> = store?.entries().orEmpty()

    // Adds EARN entries and subtracts SPEND entries from the opening balance, then compares the
    // result with the in-memory wallet without reloading it: opening 0, earned 300 and spent 120
    // must equal 180.
    fun accountingInvariantHolds(openingBalanceSeconds: Long = 0L): Boolean {
        val entries = ledgerEntries()
        val earned = entries.filter { it.type == WalletEntryType.EARN }.sumOf { it.amountSeconds }
        val spent = entries.filter { it.type == WalletEntryType.SPEND }.sumOf { it.amountSeconds }
        return openingBalanceSeconds + earned - spent == wallet.availableSeconds
    }

    // With nowMillis at 5000, this gives EARN:manual:5000, so two entries of the same type and
    // reference made in one millisecond get equal ids.
    private fun entryId(type: WalletEntryType, referenceId: String): String =
        "${type.name}:$referenceId:${nowMillis()}"
}
