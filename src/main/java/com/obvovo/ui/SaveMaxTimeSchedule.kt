/*
 * Reads both minute fields and stores them as the weekday and weekend schedule.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState
import com.obvovo.data.ProductionWalletStore

suspend fun saveMaxTimeSchedule(
    store: ProductionWalletStore,
    weekdayMinutes: MutableState<String>,
    weekendMinutes: MutableState<String>
) {
    // Text that isn't an integer falls back to 30: "" or "abc" gives 30, while "45" gives 45.
    val weekday = weekdayMinutes.value.toIntOrNull() ?: 30
    val weekend = weekendMinutes.value.toIntOrNull() ?: 30
    store.saveWeekdaySchedule(weekday, weekend)
}
