/*
 * Stores a student's entertainment policy in a preferences DataStore and reads it back as a
 * StudentEntertainmentState. The policy covers the mode, the daily limit, a temporary allowance,
 * the reward cap and the package set. Every read, whether from the live state flow or from
 * snapshot, goes through decode, which fills in defaults and ignores any allowance stamped with a
 * day other than today. Each setter runs one atomic edit. configure, setMode, setDailyLimit and
 * setEntertainmentPackages also mark the policy configured, and clearPolicy unmarks it.
 */
package com.obvovo.student

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.obvovo.student.StudentEntertainmentKeys.ENT_CONFIGURED
import com.obvovo.student.StudentEntertainmentKeys.ENT_DAILY_LIMIT
import com.obvovo.student.StudentEntertainmentKeys.ENT_MODE
import com.obvovo.student.StudentEntertainmentKeys.ENT_PACKAGES
import com.obvovo.student.StudentEntertainmentKeys.ENT_REWARD_CAP
import com.obvovo.student.StudentEntertainmentKeys.ENT_TEMP_ALLOW
import com.obvovo.student.StudentEntertainmentKeys.ENT_TEMP_ALLOW_DATE
import com.obvovo.timeeconomy.TimeEconomyPolicy
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class StudentEntertainmentStore(private val dataStore: DataStore<Preferences>) {

    /**
     * Decodes again on every DataStore emission, so the today check runs when a value is emitted,
     * not when the clock passes midnight.
     */
    val state: Flow<StudentEntertainmentState> =
        dataStore.data.map { prefs -> decode(prefs) }

    suspend fun snapshot(): StudentEntertainmentState =
        decode(dataStore.data.first())

    suspend fun configure(mode: EntertainmentMode, dailyLimitSeconds: Long) {
        dataStore.edit { prefs ->
            prefs[ENT_CONFIGURED] = true
            prefs[ENT_MODE] = mode.name
            // Negative limits are stored as 0; for example, -30 becomes 0.
            prefs[ENT_DAILY_LIMIT] = dailyLimitSeconds.coerceAtLeast(0L)
        }
    }

    suspend fun setMode(mode: EntertainmentMode) {
        dataStore.edit { prefs ->
            prefs[ENT_CONFIGURED] = true
            prefs[ENT_MODE] = mode.name
        }
    }

    suspend fun setDailyLimit(dailyLimitSeconds: Long) {
        dataStore.edit { prefs ->
            prefs[ENT_CONFIGURED] = true
            prefs[ENT_DAILY_LIMIT] = dailyLimitSeconds.coerceAtLeast(0L)
        }
    }

    suspend fun grantTempAllow(seconds: Long) {
        // Zero or negative grants return before any edit, so the stored values stay unchanged.
        if (seconds <= 0) return
        // ISO yyyy-MM-dd text, compared as a plain string with the stored date.
        val today = LocalDate.now().toString()
        dataStore.edit { prefs ->
            // Temporary allowance only accumulates within the same day
            val current = if (prefs[ENT_TEMP_ALLOW_DATE] == today) {
                prefs[ENT_TEMP_ALLOW] ?: 0L
            } else {
                0L
            }
            // If 600 seconds were granted earlier today, adding 300 gives 900; if the stored date
            // is another day, the result is just 300.
            prefs[ENT_TEMP_ALLOW] = current + seconds
            prefs[ENT_TEMP_ALLOW_DATE] = today
        }
    }

    suspend fun setEntertainmentPackages(packages: Set<String>) {
        dataStore.edit { prefs ->
            prefs[ENT_CONFIGURED] = true
            prefs[ENT_PACKAGES] = packages
        }
    }

    suspend fun setRewardCap(seconds: Long) {
        dataStore.edit { prefs ->
            prefs[ENT_REWARD_CAP] = seconds.coerceAtLeast(0L)
        }
    }

    /**
     * Mode, limit, reward cap and packages are kept. Removing the date alone is enough to make
     * decode report a zero allowance.
     */
    suspend fun clearPolicy() {
        dataStore.edit { prefs ->
            prefs[ENT_CONFIGURED] = false
            prefs[ENT_TEMP_ALLOW] = 0L
            prefs.remove(ENT_TEMP_ALLOW_DATE)
        }
    }

    /**
     * BLOCKED gives 0 whatever limit is stored, and the temporary allowance is not added here.
     */
    fun effectiveLimitSeconds(state: StudentEntertainmentState): Long =
        when (state.mode) {
            EntertainmentMode.BLOCKED -> 0L
            else -> state.dailyLimitSeconds
        }

    private fun decode(prefs: Preferences): StudentEntertainmentState {
        val today = LocalDate.now().toString()
        val tempAllow = if (prefs[ENT_TEMP_ALLOW_DATE] == today) {
            prefs[ENT_TEMP_ALLOW] ?: 0L
        } else {
            0L
        }
        // A missing or unrecognised stored mode name falls back to DAILY_LIMIT instead of
        // throwing.
        val mode = runCatching {
            EntertainmentMode.valueOf(prefs[ENT_MODE] ?: EntertainmentMode.DAILY_LIMIT.name)
        }.getOrDefault(EntertainmentMode.DAILY_LIMIT)

        return StudentEntertainmentState(
            configured = prefs[ENT_CONFIGURED] ?: false,
            mode = mode,
            dailyLimitSeconds = (prefs[ENT_DAILY_LIMIT] ?: TimeEconomyPolicy.studentDailyLimitDefaultSeconds)
                .coerceAtLeast(0L),
            tempAllowSeconds = tempAllow,
            rewardCapSeconds = (prefs[ENT_REWARD_CAP] ?: TimeEconomyPolicy.studentRewardDailyCapSeconds)
                .coerceAtLeast(0L),
            entertainmentPackages = prefs[ENT_PACKAGES] ?: emptySet(),
        )
    }
}
