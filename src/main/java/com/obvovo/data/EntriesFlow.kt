package com.obvovo.data

import androidx.datastore.preferences.core.Preferences
import com.obvovo.timeeconomy.WalletEntry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Re-shapes the preference stream into a flow of decoded ledger entries.
 */
internal class EntriesFlow(
    private val upstream: Flow<Preferences>,
    private val store: ProductionWalletStore
) : Flow<List<WalletEntry>> {
    /**
     * Cold flow: each collect starts a new upstream collection. Equal consecutive lists are not
     * de-duplicated.
     */
    override suspend fun collect(collector: FlowCollector<List<WalletEntry>>) {
        upstream.collect(EntriesMapCollector(collector, store))
    }
}
