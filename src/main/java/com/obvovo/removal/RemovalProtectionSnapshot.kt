/*
 * An immutable value that groups the projection results with capability, cooldown and maintenance
 * state, with fields named after RemovalProtectionProjection's outputs.
 */
package com.obvovo.removal

data class RemovalProtectionSnapshot(
    val strictEnabled: Boolean,
    val level: RemovalProtectionLevel,
    val health: RemovalProtectionHealth,
    val exitAuthority: ProtectionExitAuthority,
    val strictConfigured: Boolean,
    val hasLoss: Boolean,
    val statusCopy: String,
    val capabilities: List<RemovalCapabilityState>,
    val cooldown: CooldownState,
    val maintenance: MaintenanceState
)
