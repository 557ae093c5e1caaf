/*
 * Writes the wallet's available, earned-today and spent-today seconds into preferences.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences

import com.obvovo.timeeconomy.TimeWallet

import java.time.LocalDate

internal fun saveWallet(
    prefs: MutablePreferences,
    wallet: TimeWallet
) {
    prefs[MyTimePreferences.WALLET_AVAILABLE] = wallet.availableSeconds
    prefs[MyTimePreferences.WALLET_EARNED_TODAY] = wallet.earnedTodaySeconds
    prefs[MyTimePreferences.WALLET_SPENT_TODAY] = wallet.spentTodaySeconds
    // The economy date is set to today only when none is stored yet, so an existing date stays
    // untouched.
    if (prefs[MyTimePreferences.ECONOMY_DATE] == null) {
        prefs[MyTimePreferences.ECONOMY_DATE] = LocalDate.now().toString()
    }
}
