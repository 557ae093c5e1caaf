package com.obvovo.data

import com.obvovo.timeeconomy.WalletEntry
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow

/**
 * Waits up to three seconds for the first ledger list; yields null on timeout.
 */
internal class AwaitFirstLedgerWithTimeout(
    private val flow: Flow<List<WalletEntry>>
) {
    /**
     * Limit is 3000 ms. Null means no list arrived in time, which is not the same as an empty
     * ledger.
     */
    suspend operator fun invoke(): List<WalletEntry>? = withTimeoutOrNull(3000L) {
        AwaitFirstLedger(flow).invoke()
    }
}
