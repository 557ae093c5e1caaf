/*
 * Keeps student-mode ownership and the parent PIN lockout counters in one Preferences DataStore.
 * The state flow maps the raw keys to a StudentOwnershipState with defaults. Setup and disable
 * write or clear every key in one edit. verifyPin reads the counters, lets ParentPinVault decide,
 * then writes the new counters back.
 */
package com.obvovo.student

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Student-mode ownership and parent PIN state, kept in DataStore. */
class StudentOwnershipStore(private val dataStore: DataStore<Preferences>) {

    /**
     * distinctUntilChanged stops PIN-counter writes from re-emitting an unchanged ownership state.
     */
    val state: Flow<StudentOwnershipState> = dataStore.data.map { p ->
        StudentOwnershipState(
            enabled = p[StudentKeys.ENABLED] ?: false,
            ownershipType = runCatching {
                // valueOf throws on an empty or unknown name, and runCatching turns that into
                // NONE.
                OwnershipType.valueOf(p[StudentKeys.OWNERSHIP] ?: "")
            }.getOrDefault(OwnershipType.NONE),
            setupAt = p[StudentKeys.SETUP_AT] ?: 0L,
        )
    }.distinctUntilChanged()

    /**
     * Returns the current state through the first emission of state.
     */
    suspend fun snapshot(): StudentOwnershipState = state.first()

    suspend fun setupStudent(pin: String) = withContext(Dispatchers.IO) {
        // A badly formatted PIN throws IllegalArgumentException before anything is written.
        require(ParentPinVault.isValidFormat(pin))
        dataStore.edit { prefs ->
            prefs[StudentKeys.ENABLED] = true
            // Read back with OwnershipType.valueOf, so this must match a constant name or state
            // reports NONE.
            prefs[StudentKeys.OWNERSHIP] = "PARENT_MANAGED"
            prefs[StudentKeys.PIN_CREDENTIAL] = ParentPinVault.createCredential(pin)
            prefs[StudentKeys.SETUP_AT] = System.currentTimeMillis()
            // Both counters are reset so a new PIN starts with no failures and no lock.
            prefs[StudentKeys.PIN_FAILED] = 0
            prefs[StudentKeys.PIN_LOCKED_UNTIL] = 0L
        }
    }

    suspend fun disableStudent() = withContext(Dispatchers.IO) {
        // Removing the keys makes state fall back to disabled, NONE and 0.
        dataStore.edit { prefs ->
            prefs.remove(StudentKeys.ENABLED)
            prefs.remove(StudentKeys.OWNERSHIP)
            prefs.remove(StudentKeys.PIN_CREDENTIAL)
            prefs.remove(StudentKeys.PIN_FAILED)
            prefs.remove(StudentKeys.PIN_LOCKED_UNTIL)
            prefs.remove(StudentKeys.SETUP_AT)
        }
    }

    suspend fun verifyPin(pin: String): PinVerifyResult = withContext(Dispatchers.IO) {
        val prefs = dataStore.data.first()
        // With no credential stored, it returns failure with full attempts and no lock, and writes
        // nothing.
        val stored = prefs[StudentKeys.PIN_CREDENTIAL] ?: return@withContext PinVerifyResult(false, ParentPinVault.MAX_ATTEMPTS, 0L)
        val failed = prefs[StudentKeys.PIN_FAILED] ?: 0
        val lockedUntil = prefs[StudentKeys.PIN_LOCKED_UNTIL] ?: 0L
        val now = System.currentTimeMillis()
        val outcome = ParentPinVault.verify(pin, stored, failed, lockedUntil, now)
        dataStore.edit { p ->
            p[StudentKeys.PIN_FAILED] = outcome.attemptsAfter
            p[StudentKeys.PIN_LOCKED_UNTIL] = outcome.lockedUntilAfter
            // On success both counters are reset to zero, whatever the outcome held.
            if (outcome.success) {
                p[StudentKeys.PIN_FAILED] = 0
                p[StudentKeys.PIN_LOCKED_UNTIL] = 0L
            }
        }
        PinVerifyResult(
            success = outcome.success,
            remainingAttempts = maxOf(0, ParentPinVault.MAX_ATTEMPTS - outcome.attemptsAfter),
            lockedMs = outcome.lockedMsRemaining,
        )
    }
}
