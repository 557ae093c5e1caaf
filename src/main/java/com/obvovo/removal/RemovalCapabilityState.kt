package com.obvovo.removal

/**
 * Snapshot of one capability. Satisfied and lost are derived from the flags, so they are never
 * stored separately.
 */
data class RemovalCapabilityState(
    val capability: RemovalCapability,
    val supported: Boolean,
    val requested: Boolean,
    val effective: Boolean,
    val health: RemovalCapabilityHealth,
    val reason: String = "",
    /** Set when this capability has ever been effective, so a later loss is detectable. */
    val everEffective: Boolean = false,
) {
    /**
     * Health and everEffective do not affect this.
     */
    val isSatisfied: Boolean get() = supported && requested && effective
    /**
     * The capability was effective before but is no longer.
     * This is a REGRESSION — the user previously had this protection.
     */
    val wasLost: Boolean get() = supported && everEffective && !effective
}
