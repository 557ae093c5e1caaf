package com.obvovo.removal

import com.obvovo.BuildConfig

/** Fixed policy values for the removal-protection model. */
object RemovalProtectionPolicy {
    /**
     * Debug builds wait 30 seconds and release builds wait 120.
     */
    val exitCooldownSeconds: Long get() = if (BuildConfig.DEBUG) 30L else 120L
    val maintenanceSessionSeconds: Long get() = 5 * 60L
    const val BOOT_IDENTITY_TOLERANCE_MS = 10_000L
}
