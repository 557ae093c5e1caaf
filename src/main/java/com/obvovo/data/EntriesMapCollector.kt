/*
 * Decodes the stored ledger in each preferences snapshot with the store's decoder and sends the
 * resulting list downstream, once for every snapshot.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.Preferences
import com.obvovo.data.MyTimePreferences.WALLET_LEDGER
import com.obvovo.timeeconomy.WalletEntry
import kotlinx.coroutines.flow.FlowCollector

internal class EntriesMapCollector(
    private val collector: FlowCollector<List<WalletEntry>>,
    private val store: ProductionWalletStore
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        collector.emit(store.decodeLedger(preferences[WALLET_LEDGER]))
    }
}
