/*
 * Saves the entertainment seconds consumed today in a preferences DataStore, with a date key
 * stored beside them. The date key is LocalDate.now().toString(), the ISO date in the default time
 * zone. Reads go through StudentUsageAccumulator.valueFor, so a total saved on an earlier day
 * reads as zero. setConsumed never lowers the value within one date and starts fresh on a new
 * date.
 */
package com.obvovo.student

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.time.LocalDate

class StudentUsageStore(private val dataStore: DataStore<Preferences>) {

    /** Today's consumed entertainment snapshot (pure [StudentUsageAccumulator] rollover). */
    val consumedToday: Flow<Long> = dataStore.data.map { prefs ->
        val stored = prefs[StudentUsageKeys.USAGE_CONSUMED] ?: 0L
        val storedDate = prefs[StudentUsageKeys.USAGE_DATE] ?: ""
        StudentUsageAccumulator.valueFor(stored, storedDate, LocalDate.now().toString())
    }

    /** Suspend snapshot of [consumedToday]. */
    suspend fun snapshotToday(): Long = consumedToday.first()

    /**
     * Returns the stored values without the date check or clamping, with 0 and an empty string
     * when they are absent.
     */
    suspend fun rawSnapshot(): Pair<Long, String> {
        val prefs = dataStore.data.first()
        return Pair(
            prefs[StudentUsageKeys.USAGE_CONSUMED] ?: 0L,
            prefs[StudentUsageKeys.USAGE_DATE] ?: ""
        )
    }

    fun todayKey(): String = LocalDate.now().toString()

    suspend fun setConsumed(consumedSeconds: Long, dateKey: String) {
        dataStore.edit { prefs ->
            val storedDate = prefs[StudentUsageKeys.USAGE_DATE] ?: ""
            val stored = prefs[StudentUsageKeys.USAGE_CONSUMED] ?: 0L
            val base = if (storedDate == dateKey) stored.coerceAtLeast(0L) else 0L
            // Within the same date the stored value only grows: stored 500 with a write of 400
            // keeps 500, while a new date writes 400.
            prefs[StudentUsageKeys.USAGE_CONSUMED] =
                maxOf(base, consumedSeconds.coerceAtLeast(0L))
            prefs[StudentUsageKeys.USAGE_DATE] = dateKey
        }
    }

    suspend fun reset() {
        dataStore.edit { prefs ->
            prefs.remove(StudentUsageKeys.USAGE_CONSUMED)
            prefs.remove(StudentUsageKeys.USAGE_DATE)
        }
    }
}
