/*
 * Every field has a default, so RemovalProtectionState() means strict is off, timestamps are zero,
 * both anchors are NONE and device-admin flags are false.
 */
package com.obvovo.removal

data class RemovalProtectionState(
    val strictEnabled: Boolean = false,
    val strictEnabledAt: Long = 0L,
    val cooldown: CooldownAnchors = CooldownAnchors.NONE,
    val maintenance: MaintenanceAnchors = MaintenanceAnchors.NONE,
    val deviceAdminRequested: Boolean = false,
    val deviceAdminEverActive: Boolean = false
)
