package com.obvovo.data

import com.obvovo.timeeconomy.WalletEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Waits for the first ledger list emitted by the flow.
 */
internal class AwaitFirstLedger(
    private val flow: Flow<List<WalletEntry>>
) {
    /**
     * first() stops the upstream after one list. It throws if the flow completes without emitting.
     */
    suspend operator fun invoke(): List<WalletEntry> = flow.first()
}
