/*
 * Hashes parent PINs of 4 to 6 digits with salted PBKDF2-HMAC-SHA256 and checks them against a
 * stored credential, using an attempt counter and a timed lockout. The vault keeps no state of its
 * own. Callers persist the credential string, attempts and lockedUntil, pass them into verify, and
 * store the returned Outcome fields for the next call.
 */
package com.obvovo.student

import java.security.SecureRandom
import java.util.Base64

import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object ParentPinVault {
    const val MIN_LENGTH = 4
    const val MAX_LENGTH = 6
    const val MAX_ATTEMPTS = 5
    const val LOCKOUT_MS = 30_000L

    private const val ITERATIONS = 120_000
    private const val KEY_BITS = 256
    private const val SALT_BYTES = 16

    fun isValidFormat(pin: String): Boolean =
        pin.length in MIN_LENGTH..MAX_LENGTH && pin.all { it.isDigit() }

    // Credential format: "<base64 salt>:<base64 hash>"
    fun createCredential(pin: String): String {
        require(isValidFormat(pin)) { "PIN must be 4-6 digits" }
        // A fresh 16-byte salt on each call means the same PIN gives a different credential every
        // time.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(pin, salt)
        return "${b64(salt)}:${b64(hash)}"
    }

    data class Outcome(
        val success: Boolean,
        val attemptsAfter: Int,
        val lockedUntilAfter: Long,
        val lockedMsRemaining: Long,
    )

    fun verify(
        pin: String,
        credential: String,
        attempts: Int,
        lockedUntil: Long,
        nowMs: Long,
    ): Outcome {
        /**
         * While locked, the attempt is not counted and nothing is hashed; for example, lockedUntil
         * 40000 at now 25000 reports 15000 ms remaining.
         */
        if (nowMs < lockedUntil) {
            return Outcome(false, attempts, lockedUntil, lockedUntil - nowMs)
        }
        val parts = credential.split(":")
        if (parts.size != 2) {
            val stored = attempts + 1
            return Outcome(false, stored, lockIfNeeded(stored, nowMs), 0L)
        }
        val salt = runCatching { db64(parts[0]) }.getOrNull()
        if (salt == null) {
            val stored = attempts + 1
            return Outcome(false, stored, 0L, 0L)
        }
        val expected = runCatching { db64(parts[1]) }.getOrNull()
        if (expected == null) {
            val stored = attempts + 1
            return Outcome(false, stored, 0L, 0L)
        }
        /**
         * A PIN in an invalid format short-circuits before hashing and is still counted as a
         * failed attempt.
         */
        val ok = isValidFormat(pin) &&
            constantTimeEquals(pbkdf2(pin, salt), expected)
        return if (ok) {
            // A success resets the counter and clears any lock.
            Outcome(true, 0, 0L, 0L)
        } else {
            val stored = attempts + 1
            Outcome(
                success = false,
                attemptsAfter = stored,
                lockedUntilAfter = lockIfNeeded(stored, nowMs),
                lockedMsRemaining = 0L,
            )
        }
    }

    private fun lockIfNeeded(attemptsAfter: Int, nowMs: Long): Long {
        // With MAX_ATTEMPTS at 5, a stored count of 5 at now 1000 sets lockedUntil to 31000; below
        // 5, the result stays 0.
        return if (attemptsAfter >= MAX_ATTEMPTS) {
            nowMs + LOCKOUT_MS
        } else {
            0L
        }
    }

    private fun pbkdf2(pin: String, salt: ByteArray): ByteArray {
        val f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_BITS)
        return f.generateSecret(spec).encoded
    }

    /**
     * ORs every byte difference without exiting early, so the run time does not depend on where
     * the first mismatch lies.
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) {
            diff = diff or (a[i].toInt() xor b[i].toInt())
        }
        return diff == 0
    }

    private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    private fun db64(s: String): ByteArray = Base64.getDecoder().decode(s)
}
