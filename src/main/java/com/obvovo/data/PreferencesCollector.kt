/*
 * Turns each preferences snapshot into a full wallet UI state, writes it to the store's mirror,
 * then marks the store loaded. Missing wallet counters read as zero and missing protected packages
 * as an empty set. The limit, rule, focus and night fields come from the store's own helpers,
 * which read the same snapshot.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.Preferences
import com.obvovo.data.MyTimePreferences.PROTECTED_PACKAGES
import com.obvovo.data.MyTimePreferences.WALLET_AVAILABLE
import com.obvovo.data.MyTimePreferences.WALLET_EARNED_TODAY
import com.obvovo.data.MyTimePreferences.WALLET_SPENT_TODAY
import com.obvovo.timeeconomy.TimeWallet
import kotlinx.coroutines.flow.FlowCollector

internal class PreferencesCollector(
    private val store: ProductionWalletStore
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        store.mirror.value = WalletUiState(
            wallet = TimeWallet(
                availableSeconds = preferences[WALLET_AVAILABLE] ?: 0L,
                earnedTodaySeconds = preferences[WALLET_EARNED_TODAY] ?: 0L,
                spentTodaySeconds = preferences[WALLET_SPENT_TODAY] ?: 0L
            ),
            protectedPackages = preferences[PROTECTED_PACKAGES] ?: emptySet(),
            maxAvailableSeconds = store.effectiveLimit(preferences),
            dailyRule = store.ruleFrom(preferences),
            timeWindowRules = store.timeWindowRulesFrom(preferences),
            focusSession = store.focusFrom(preferences),
            nightProtection = store.nightFrom(preferences)
        )
        // This is set after the mirror write, so when loaded turns true the mirror already holds
        // this snapshot's state.
        store.loaded.value = true
    }
}
