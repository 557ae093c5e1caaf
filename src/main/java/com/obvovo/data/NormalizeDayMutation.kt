package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences
import com.obvovo.data.MyTimePreferences.ECONOMY_DATE
import com.obvovo.data.MyTimePreferences.WALLET_AVAILABLE
import com.obvovo.data.MyTimePreferences.WALLET_EARNED_TODAY
import com.obvovo.data.MyTimePreferences.WALLET_SPENT_TODAY
import com.obvovo.timeeconomy.WalletRolloverPolicy

/**
 * On a new day, stores the date, rolls the available balance over and clears today's
 * earned and spent counters.
 */
internal class NormalizeDayMutation(
    private val today: String
) {
    suspend operator fun invoke(next: MutablePreferences) {
        // Plain string comparison. A missing date also counts as a new day, and a second run on
        // the same day changes nothing.
        if (next[ECONOMY_DATE] != today) {
            next[ECONOMY_DATE] = today
            // A missing balance rolls over from 0.
            next[WALLET_AVAILABLE] = WalletRolloverPolicy.availableSecondsAtRollover(next[WALLET_AVAILABLE] ?: 0L)
            next[WALLET_EARNED_TODAY] = 0L
            next[WALLET_SPENT_TODAY] = 0L
        }
    }
}
