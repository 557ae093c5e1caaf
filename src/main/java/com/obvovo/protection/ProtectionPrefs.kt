/*
 * Keeps protection setup progress in a private SharedPreferences file: autostart and disclosure
 * confirmation times, onboarding completion and step, and the floating capsule toggle. Each getter
 * opens the file through sp and returns a default when its key is absent. Each setter writes a
 * single key with apply, so the write happens asynchronously.
 */
package com.obvovo.protection

import android.content.Context
import android.content.SharedPreferences

object ProtectionPrefs {
    private const val FILE = "protection_setup"

    private const val KEY_AUTOSTART_CONFIRMED_AT = "autostart_confirmed_at"
    private const val KEY_ONBOARDING_DONE = "onboarding_done"
    private const val KEY_ONBOARDING_STEP = "onboarding_step"
    private const val KEY_FLOATING_CAPSULE_ENABLED = "floating_capsule_enabled"
    private const val KEY_ACCESSIBILITY_DISCLOSURE_ACCEPTED_AT = "accessibility_disclosure_accepted_at"

    private fun sp(context: Context): SharedPreferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Returns 0 when no confirmation time has ever been stored.
     */
    fun autostartConfirmedAt(context: Context): Long = sp(context).getLong(KEY_AUTOSTART_CONFIRMED_AT, 0L)

    fun setAutostartConfirmed(
        context: Context,
        atMillis: Long,
    ) {
        sp(context).edit().putLong(KEY_AUTOSTART_CONFIRMED_AT, atMillis).apply()
    }

    fun onboardingDone(context: Context): Boolean = sp(context).getBoolean(KEY_ONBOARDING_DONE, false)

    fun setOnboardingDone(
        context: Context,
        done: Boolean,
    ) {
        sp(context).edit().putBoolean(KEY_ONBOARDING_DONE, done).apply()
    }

    /**
     * Defaults to 0, the lower bound that setOnboardingStep also enforces.
     */
    fun onboardingStep(context: Context): Int = sp(context).getInt(KEY_ONBOARDING_STEP, 0)

    fun setOnboardingStep(
        context: Context,
        step: Int,
    ) {
        // The step is clamped to 0..5 before saving, so 7 is stored as 5 and -1 as 0.
        sp(context).edit().putInt(KEY_ONBOARDING_STEP, step.coerceIn(0, 5)).apply()
    }

    /**
     * Defaults to true, so the capsule counts as enabled until it is explicitly turned off.
     */
    fun floatingCapsuleEnabled(context: Context): Boolean = sp(context).getBoolean(KEY_FLOATING_CAPSULE_ENABLED, true)

    fun setFloatingCapsuleEnabled(
        context: Context,
        enabled: Boolean,
    ) {
        sp(context).edit().putBoolean(KEY_FLOATING_CAPSULE_ENABLED, enabled).apply()
    }

    /**
     * Returns 0 until setAccessibilityDisclosureAccepted has stored a time.
     */
    fun accessibilityDisclosureAcceptedAt(context: Context): Long =
        sp(context).getLong(KEY_ACCESSIBILITY_DISCLOSURE_ACCEPTED_AT, 0L)

    fun setAccessibilityDisclosureAccepted(
        context: Context,
        atMillis: Long,
    ) {
        sp(context).edit().putLong(KEY_ACCESSIBILITY_DISCLOSURE_ACCEPTED_AT, atMillis).apply()
    }
}
