/*
 * Writes a fresh wallet day into the preferences being edited, so the minute-based limits and the
 * second-based balance start from the same value.
 */
package com.obvovo.data

import androidx.datastore.preferences.core.MutablePreferences
import com.obvovo.data.MyTimePreferences.DAILY_RULE_TYPE
import com.obvovo.data.MyTimePreferences.ECONOMY_DATE
import com.obvovo.data.MyTimePreferences.MAX_AVAILABLE_MINUTES
import com.obvovo.data.MyTimePreferences.WALLET_AVAILABLE
import com.obvovo.data.MyTimePreferences.WALLET_EARNED_TODAY
import com.obvovo.data.MyTimePreferences.WALLET_SPENT_TODAY
import com.obvovo.data.MyTimePreferences.WEEKDAY_LIMIT_MINUTES
import com.obvovo.data.MyTimePreferences.WEEKEND_LIMIT_MINUTES
import java.time.LocalDate

/**
 * Seeds the Basic Daily Limit rule from [base] seconds and resets today's wallet state.
 */
internal class ResetWalletMutation(private val base: Long) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[ECONOMY_DATE] = LocalDate.now().toString()
        // Whole-minute integer division truncates, so a base of 3630 gives 60 minutes and the
        // extra 30 seconds remain only in the available balance.
        preferences[MAX_AVAILABLE_MINUTES] = (base / 60L).toInt()
        preferences[DAILY_RULE_TYPE] = "BASIC_DAILY_LIMIT"
        preferences[WEEKDAY_LIMIT_MINUTES] = (base / 60L).toInt()
        preferences[WEEKEND_LIMIT_MINUTES] = (base / 60L).toInt()
        // The balance keeps the full seconds, including any remainder that the minute limits drop.
        preferences[WALLET_AVAILABLE] = base
        // Today's earned and spent counters restart at zero.
        preferences[WALLET_EARNED_TODAY] = 0L
        preferences[WALLET_SPENT_TODAY] = 0L
    }
}
