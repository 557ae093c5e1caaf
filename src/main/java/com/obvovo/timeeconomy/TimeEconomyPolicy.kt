/*
 * Supplies the time-economy settings, picking the debug or the release set from BuildConfig.DEBUG.
 * parameters(debug) builds either set on demand. The forwarding properties read through current,
 * which builds the set again on every access.
 */
package com.obvovo.timeeconomy

import com.obvovo.BuildConfig

object TimeEconomyPolicy {
    /**
     * Debug durations are whole seconds where release uses minutes: focus is 30 against 1500
     * seconds, and the voluntary stop minimum is 60000 against 600000 ms.
     */
    fun parameters(debug: Boolean): TimeEconomyParameters = if (debug) {
        TimeEconomyParameters(
            focusDurationSeconds = 30L,
            readingDurationSeconds = 30L,
            exerciseDurationSeconds = 30L,
            studyDurationSeconds = 45L,
            voluntaryStopMinimumMs = 60_000L,
            sessionReturnGraceMs = 3_000L,
            // Wallet ceiling used only in debug builds.
            debugWalletCapSeconds = 60L * 60L,
        )
    } else {
        TimeEconomyParameters(
            focusDurationSeconds = 25L * 60L,
            readingDurationSeconds = 30L * 60L,
            exerciseDurationSeconds = 30L * 60L,
            studyDurationSeconds = 45L * 60L,
            voluntaryStopMinimumMs = 10L * 60L * 1_000L,
            sessionReturnGraceMs = 8_000L,
            debugWalletCapSeconds = 0L,
        )
    }
    /**
     * These three values are fixed when the object is first used and sit outside
     * TimeEconomyParameters: the daily limit is 60 against 3600 seconds, and the reward cap is 120
     * against 1800.
     */
    val studentDailyLimitDefaultSeconds: Long = if (BuildConfig.DEBUG) 60L else 60L * 60L
    val studentRewardRatioPercent: Long = 100L
    val studentRewardDailyCapSeconds: Long = if (BuildConfig.DEBUG) 120L else 30L * 60L

    private val current: TimeEconomyParameters
        get() = parameters(BuildConfig.DEBUG)

    val focusDurationSeconds: Long
        get() = current.focusDurationSeconds

    val readingDurationSeconds: Long
        get() = current.readingDurationSeconds

    val exerciseDurationSeconds: Long
        get() = current.exerciseDurationSeconds

    val studyDurationSeconds: Long
        get() = current.studyDurationSeconds

    val voluntaryStopMinimumMs: Long
        get() = current.voluntaryStopMinimumMs

    val sessionReturnGraceMs: Long
        get() = current.sessionReturnGraceMs

    val debugWalletCapSeconds: Long
        get() = current.debugWalletCapSeconds
}
