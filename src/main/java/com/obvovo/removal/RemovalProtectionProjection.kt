/*
 * Derives a removal-protection level, exit authority, health, loss flag and status text from plain
 * flags and per-capability states. health and hasLoss use the same lost-capability test, which
 * skips PARTIAL_BY_DESIGN entries, and health also calls strictFullyConfigured. statusCopy takes
 * the results of the other functions, and its branches are ordered so that earlier ones win.
 */
package com.obvovo.removal

object RemovalProtectionProjection {
    val STRICT_CHECKLIST = listOf(
        RemovalCapability.APP_EXIT_GUARD,
        RemovalCapability.PARENT_AUTHORIZATION,
        RemovalCapability.COOLDOWN,
        RemovalCapability.ACCESSIBILITY_GUARD,
        RemovalCapability.DEVICE_ADMIN,
        RemovalCapability.SETTINGS_GUARD,
        RemovalCapability.UNINSTALL_GUARD
    )

    /**
     * Only these five must be satisfied, so DEVICE_ADMIN and UNINSTALL_GUARD appear on the
     * checklist but never block a fully configured result.
     */
    val STRICT_REQUIRED = listOf(
        RemovalCapability.APP_EXIT_GUARD,
        RemovalCapability.PARENT_AUTHORIZATION,
        RemovalCapability.COOLDOWN,
        RemovalCapability.ACCESSIBILITY_GUARD,
        RemovalCapability.SETTINGS_GUARD
    )

    /**
     * A wasLost flag on these capabilities is ignored by health and hasLoss.
     */
    val PARTIAL_BY_DESIGN = setOf(RemovalCapability.UNINSTALL_GUARD)

    fun level(
        strictEnabled: Boolean,
        managedDeviceEffective: Boolean
    ): RemovalProtectionLevel = when {
        // Managed takes priority, so strictEnabled is ignored whenever managedDeviceEffective is
        // true.
        managedDeviceEffective -> RemovalProtectionLevel.MANAGED
        strictEnabled -> RemovalProtectionLevel.STRICT
        else -> RemovalProtectionLevel.STANDARD
    }

    fun exitAuthority(
        parentManaged: Boolean,
        selfCommitment: Boolean
    ): ProtectionExitAuthority = when {
        parentManaged -> ProtectionExitAuthority.PARENT_PIN
        selfCommitment -> ProtectionExitAuthority.SELF_COMMITMENT_POLICY
        else -> ProtectionExitAuthority.USER
    }

    /**
     * A required capability missing from the list counts as unsatisfied, so an empty list gives
     * false; with duplicates, only the first entry is checked.
     */
    fun strictFullyConfigured(capabilities: List<RemovalCapabilityState>): Boolean =
        STRICT_REQUIRED.all { required -> capabilities.firstOrNull { it.capability == required }?.isSatisfied == true }

    fun health(
        strictEnabled: Boolean,
        capabilities: List<RemovalCapabilityState>
    ): RemovalProtectionHealth {
        // With strict off, the result is HEALTHY whatever the capability states are.
        if (!strictEnabled) return RemovalProtectionHealth.HEALTHY
        // If a capability appears more than once, associateBy keeps the last entry, while
        // strictFullyConfigured and hasLoss read the first.
        val byCapability = capabilities.associateBy { it.capability }
        val accessibility = byCapability[RemovalCapability.ACCESSIBILITY_GUARD]
        // Accessibility is checked before losses, so an ineffective, unsupported accessibility
        // guard returns UNAVAILABLE even if another capability was lost.
        if (accessibility != null && !accessibility.effective) {
            return if (accessibility.supported) RemovalProtectionHealth.ATTENTION
            else RemovalProtectionHealth.UNAVAILABLE
        }
        if (capabilities.any { it.capability !in PARTIAL_BY_DESIGN && it.wasLost }) {
            return RemovalProtectionHealth.DEGRADED
        }
        // This is reached only when nothing counted as lost.
        if (!strictFullyConfigured(capabilities)) return RemovalProtectionHealth.ATTENTION
        return RemovalProtectionHealth.HEALTHY
    }

    /**
     * Unlike health, this does not check strictEnabled, and an ineffective but unsupported
     * accessibility guard does not count as a loss.
     */
    fun hasLoss(capabilities: List<RemovalCapabilityState>): Boolean =
        capabilities.firstOrNull { it.capability == RemovalCapability.ACCESSIBILITY_GUARD }
            ?.let { it.supported && !it.effective } == true ||
            capabilities.any { it.capability !in PARTIAL_BY_DESIGN && it.wasLost }

    fun statusCopy(
        level: RemovalProtectionLevel,
        health: RemovalProtectionHealth,
        configured: Boolean,
        hasLoss: Boolean
    ): String = when {
        // Level is checked first, so MANAGED and STANDARD text ignore health. For example, STRICT
        // with ATTENTION and hasLoss true falls through to the hasLoss branch.
        level == RemovalProtectionLevel.MANAGED -> "设备级强保护已由系统托管。"
        level == RemovalProtectionLevel.STANDARD -> "普通保护：提高关闭、修改或移除 MyTime 保护的难度。"
        health == RemovalProtectionHealth.DEGRADED -> "强保护已降级：有项目失效。"
        hasLoss -> "强保护需要处理。"
        health == RemovalProtectionHealth.UNAVAILABLE -> "强保护不可用。"
        !configured -> "强保护未完整配置：请按清单逐项开启。"
        health == RemovalProtectionHealth.HEALTHY -> "强保护正常。"
        else -> "强保护不可用。"
    }
}
