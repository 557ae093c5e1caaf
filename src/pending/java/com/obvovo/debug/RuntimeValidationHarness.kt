package com.obvovo.debug

import android.content.Context
import android.content.Intent
import android.os.SystemClock

import com.obvovo.BlockActivity
import com.obvovo.earn.EarnManager
import com.obvovo.enforcement.EnforcementCoordinator
import com.obvovo.enforcement.EnforcementListener
import com.obvovo.timeeconomy.ElapsedRealtimeClock
import com.obvovo.timeeconomy.InMemoryWalletLedgerStore
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.TimeWallet

object RuntimeValidationHarness {
    val clock = MutableClock()
    val events = mutableListOf<Event>()
    var blocks = mutableListOf<String>()
    /**
     * Starts with 120 seconds (2 * 60) until the first reset replaces the wallet.
     */
    var store = InMemoryWalletLedgerStore(TimeWallet(availableSeconds = 2 * 60))
    var economy = TimeEconomyManager(store = store)
    var earn = EarnManager(economy, store)
    var coordinator = newCoordinator(null)

    private fun newCoordinator(context: Context?): EnforcementCoordinator =
        EnforcementCoordinator(
            clock = clock,
            listener = object : EnforcementListener {
                override fun onBlockRequired(packageName: String) {
                    blocks.add(packageName)
                    events.add(Event("block:$packageName"))
                    context?.startActivity(
                        Intent(context, BlockActivity::class.java)
                            .addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            )
                    )
                }
            },
            economyManager = economy,
            persistenceStore = store,
            logger = { events.add(Event(it)) }
        )

    fun reset(wallet: Long, protectedPackages: Set<String>, realtime: Boolean = false) {
        events.clear()
        blocks.clear()
        clock.realtime = realtime
        // Manual time is reseeded from the device clock on each reset, so earlier advance() calls
        // do not carry over.
        if (!realtime) clock.elapsedMs = SystemClock.elapsedRealtime()
        // The store is rebuilt first: economy, earn and the coordinator are each built on the
        // current store. Reordering would bind them to the previous one.
        store = InMemoryWalletLedgerStore(TimeWallet(availableSeconds = wallet))
        economy = TimeEconomyManager(store = store)
        earn = EarnManager(economy, store)
        // A null context records block requests without launching BlockActivity.
        coordinator = newCoordinator(null)
        coordinator.applyProtection(
            true,
            protectedPackages,
            wallet,
            true
        )
        events.add(Event("reset wallet=$wallet protected=${protectedPackages.joinToString(",")}"))
    }

    fun dump(): String {
        val snapshot = coordinator.snapshot()
        return buildString {
            append("wallet=${snapshot.wallet.availableSeconds}\n")
            append("spent=${snapshot.wallet.spentTodaySeconds}\n")
            append("earned=${snapshot.wallet.earnedTodaySeconds}\n")
            append("ledger=${store.entries().joinToString("|") { "${it.type}:${it.amountSeconds}:${it.balanceAfter}:${it.referenceId}" }}\n")
            // Entries with any other metadata version fall into neither this count nor the legacy
            // count.
            append("metadataV1=${store.entries().count { it.metadata?.metadataVersion == 1 }}\n")
            append("legacy=${store.entries().count { it.metadata == null }}\n")
            append("runningEarn=${store.loadRunningEarnSession()?.id.orEmpty()}\n")
            append("state=${snapshot.spendState.lifecycle}\n")
            append("package=${snapshot.spendState.activeProtectedPackage}\n")
            append("session=${snapshot.spendState.sessionId}\n")
            append("blocks=${blocks.joinToString(",")}\n")
            // Only the last 40 events are printed; older ones stay in the list until reset.
            events.takeLast(40).forEach { append("event=${it.message}\n") }
        }
    }

    data class Event(val message: String)

    /**
     * In manual mode now() returns elapsedMs, which only advance() moves. In realtime mode it
     * follows the device clock and ignores elapsedMs.
     */
    class MutableClock : ElapsedRealtimeClock() {
        var realtime = false
        var elapsedMs: Long = SystemClock.elapsedRealtime()
        override fun now(): Long = if (realtime) SystemClock.elapsedRealtime() else elapsedMs
        /**
         * For example, advance(90) adds 90,000 ms.
         */
        fun advance(seconds: Long) { elapsedMs += seconds * 1000L }
    }
}
