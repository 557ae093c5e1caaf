/*
 * Turns stored removal-protection state and externally observed facts into a per-capability status
 * list and a full snapshot, and carries out the strict-mode state changes. The read paths
 * (capabilities, snapshot) combine RemovalProtectionState, RemovalExternalFacts and the
 * device-admin capability. They then hand level, health, status text and cooldown/maintenance
 * assessment to the projection and policy objects. The write paths change RemovalProtectionStore
 * and record a student audit event alongside each change. Cooldown and maintenance timing is
 * captured as elapsed time, wall time and a boot identity derived from both, so the policies can
 * judge a running period against the same three readings.
 */
package com.obvovo.removal

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentProtectionAuditStore

/**
 * Orchestrates removal protection: samples the clock, delegates decisions to
 * the policies, and persists state and audit events.
 */
class RemovalProtectionController(
    private val store: RemovalProtectionStore,
    private val deviceAdmin: DeviceAdminCapability,
    private val audit: StudentProtectionAuditStore,
    private val clock: RemovalClock = RemovalClock.system(),
) {
    /**
     * Builds eight entries in a fixed order, most of them driven by the strict flag and the
     * accessibility fact. Device admin is queried once up front, so every entry sees the same
     * supported and active values even if admin changes during the call.
     */
    fun capabilities(
        facts: RemovalExternalFacts,
        state: RemovalProtectionState,
    ): List<RemovalCapabilityState> {
        val strict = state.strictEnabled
        val adminSupported = deviceAdmin.isSupported()
        val adminActive = deviceAdmin.isActive()
        return listOf(
            RemovalCapabilityState(
                RemovalCapability.APP_EXIT_GUARD,
                supported = true,
                requested = strict,
                effective = strict && facts.accessibilityEffective,
                health = when {
                    // Outside strict mode a missing accessibility service is not a problem, so
                    // health stays OK. For example, strict=false with accessibility off gives OK,
                    // while strict=true with accessibility off gives ATTENTION.
                    !strict -> RemovalCapabilityHealth.OK
                    facts.accessibilityEffective -> RemovalCapabilityHealth.OK
                    else -> RemovalCapabilityHealth.ATTENTION
                },
                reason = if (strict && !facts.accessibilityEffective) {
                    "保护服务当前未生效"
                } else {
                    "MyTime 持续运行，离开应用不会解除保护"
                },
            ),
            RemovalCapabilityState(
                RemovalCapability.PARENT_AUTHORIZATION,
                supported = true,
                requested = strict || facts.parentManaged,
                effective = facts.parentCredentialConfigured,
                health = if (facts.parentCredentialConfigured) RemovalCapabilityHealth.OK
                else RemovalCapabilityHealth.ATTENTION,
                reason = if (facts.parentCredentialConfigured) "家长 PIN 已设置"
                else "尚未设置家长 PIN",
            ),
            RemovalCapabilityState(
                RemovalCapability.COOLDOWN,
                supported = true,
                requested = strict,
                effective = strict,
                health = RemovalCapabilityHealth.OK,
                reason = "解除强保护前有冷静期与二次确认",
            ),
            RemovalCapabilityState(
                RemovalCapability.DEVICE_ADMIN,
                supported = adminSupported,
                requested = state.deviceAdminRequested || (strict && adminActive),
                effective = adminActive,
                health = when {
                    // Order matters here: an unsupported device reports UNAVAILABLE even if
                    // isActive returned true, and only a supported device can reach OK or
                    // ATTENTION.
                    !adminSupported -> RemovalCapabilityHealth.UNAVAILABLE
                    adminActive -> RemovalCapabilityHealth.OK
                    else -> RemovalCapabilityHealth.ATTENTION
                },
                reason = when {
                    !adminSupported -> "此设备不支持设备管理"
                    adminActive -> "设备管理已开启（增加卸载摩擦，不能阻止卸载）"
                    // The ever-active flag separates admin that was lost after activation from
                    // admin that was never turned on. Both are inactive, but each gets its own
                    // reason text.
                    state.deviceAdminEverActive -> "设备管理已失效，卸载摩擦已降低"
                    else -> "未开启，可提高卸载摩擦"
                },
                everEffective = state.deviceAdminEverActive || adminActive,
            ),
            RemovalCapabilityState(
                RemovalCapability.ACCESSIBILITY_GUARD,
                supported = true,
                requested = strict,
                effective = facts.accessibilityEffective,
                health = if (facts.accessibilityEffective) RemovalCapabilityHealth.OK
                else RemovalCapabilityHealth.ATTENTION,
                reason = when {
                    // Effective is checked before enabled, so the middle branch covers a service
                    // that is switched on but not yet connected.
                    facts.accessibilityEffective -> "无障碍保护正常"
                    facts.accessibilityEnabled -> "已开启但尚未连接"
                    else -> "无障碍服务未开启"
                },
            ),
            RemovalCapabilityState(
                RemovalCapability.SETTINGS_GUARD,
                supported = true,
                requested = strict,
                effective = strict && facts.accessibilityEffective,
                health = if (strict && facts.accessibilityEffective) RemovalCapabilityHealth.OK
                else RemovalCapabilityHealth.ATTENTION,
                reason = "V1：识别与记录相关系统设置页面（不拦截）",
            ),
            RemovalCapabilityState(
                RemovalCapability.UNINSTALL_GUARD,
                supported = true,
                requested = strict,
                effective = false,
                health = RemovalCapabilityHealth.ATTENTION,
                reason = if (adminActive) "设备管理已开启，卸载需先关闭（PARTIAL）"
                else "普通安装无法阻止卸载（平台限制）",
            ),
            RemovalCapabilityState(
                RemovalCapability.MANAGED_DEVICE,
                supported = false,
                requested = false,
                effective = false,
                health = RemovalCapabilityHealth.UNAVAILABLE,
                reason = "需要 Device Owner / 设备级托管（后续版本，本次不实现）",
            ),
        )
    }

    /**
     * The clock is sampled here and handed to the policies explicitly.
     */
    fun snapshot(
        facts: RemovalExternalFacts,
        state: RemovalProtectionState,
    ): RemovalProtectionSnapshot {
        // Capabilities are built first because the health, full-configuration and loss projections
        // all read this list.
        val capabilities = capabilities(facts, state)
        val level = RemovalProtectionProjection.level(
            strictEnabled = state.strictEnabled,
            managedDeviceEffective = false, // managed device is never effective
        )
        val health = RemovalProtectionProjection.health(state.strictEnabled, capabilities)
        val configured = RemovalProtectionProjection.strictFullyConfigured(capabilities)
        val loss = RemovalProtectionProjection.hasLoss(capabilities)

        // Elapsed and wall time are read once and shared by the cooldown and maintenance
        // assessments, so both are judged at the same instant with the same boot identity.
        val nowElapsed = clock.elapsedMs()
        val nowWall = clock.wallMs()
        val bootId = RemovalCooldownPolicy.bootIdentity(nowWall, nowElapsed)
        val cooldown = RemovalCooldownPolicy.assess(
            startedAtElapsedMs = state.cooldown.startedAtElapsedMs,
            startedBootIdentity = state.cooldown.startedBootIdentity,
            startedAtWallMs = state.cooldown.startedAtWallMs,
            nowElapsedMs = nowElapsed,
            nowBootIdentity = bootId,
            nowWallMs = nowWall,
            cooldownSeconds = RemovalProtectionPolicy.exitCooldownSeconds,
        )
        val maintenance = ParentMaintenancePolicy.assess(
            startedAtElapsedMs = state.maintenance.startedAtElapsedMs,
            startedBootIdentity = state.maintenance.startedBootIdentity,
            startedAtWallMs = state.maintenance.startedAtWallMs,
            authorized = state.maintenance.authorized,
            nowElapsedMs = nowElapsed,
            nowBootIdentity = bootId,
            nowWallMs = nowWall,
            durationSeconds = RemovalProtectionPolicy.maintenanceSessionSeconds,
        )
        // exitAuthority depends only on the parent-managed and self-commitment facts, whatever the
        // strict flag is.
        return RemovalProtectionSnapshot(
            strictEnabled = state.strictEnabled,
            level = level,
            health = health,
            exitAuthority = RemovalProtectionProjection.exitAuthority(
                facts.parentManaged, facts.selfCommitment,
            ),
            strictConfigured = configured,
            hasLoss = loss,
            statusCopy = RemovalProtectionProjection.statusCopy(level, health, configured, loss),
            capabilities = capabilities,
            cooldown = cooldown,
            maintenance = maintenance,
        )
    }

    // ---- state transitions ----

    suspend fun enableStrict() {
        // Only wall time is stored when strict is enabled. The cooldown and maintenance paths also
        // store elapsed time and boot identity.
        val now = clock.wallMs()
        store.enableStrict(now)
        audit.record(StudentAuditType.STRICT_ENABLED)
    }

    /** Starts the cooldown unless one is already running; never disables strict. */
    suspend fun requestDisableStrict() {
        // Reads the persisted state from the store rather than taking it from the caller, so the
        // running-cooldown check reflects what is saved.
        val current = store.snapshot()
        val now = clock.elapsedMs()
        val wall = clock.wallMs()
        val bootId = RemovalCooldownPolicy.bootIdentity(wall, now)
        val existing = RemovalCooldownPolicy.assess(
            current.cooldown.startedAtElapsedMs, current.cooldown.startedBootIdentity,
            current.cooldown.startedAtWallMs, now, bootId, wall,
            RemovalProtectionPolicy.exitCooldownSeconds,
        )
        // A running cooldown is left alone, so repeated requests do not restart its timer. A new
        // one is started with the current readings only when the policy reports none active.
        if (!existing.active) {
            store.startCooldown(now, bootId, wall)
            audit.record(StudentAuditType.COOLDOWN_STARTED,
                "${RemovalProtectionPolicy.exitCooldownSeconds} 秒")
        }
        // The request itself is audited on every call. When a cooldown was already running, the
        // detail notes that it is in progress; otherwise the detail is empty.
        audit.record(StudentAuditType.STRICT_DISABLE_REQUESTED,
            if (existing.active) "冷静期进行中" else "")
    }

    /**
     * Clears the cooldown unconditionally and audits the cancellation even when no cooldown was
     * running.
     */
    suspend fun cancelDisableStrict() {
        store.clearCooldown()
        audit.record(StudentAuditType.COOLDOWN_CANCELLED)
    }

    /** Disables strict only once the cooldown allows confirmation. */
    suspend fun confirmDisableStrict(
        facts: RemovalExternalFacts,
        state: RemovalProtectionState,
    ): Boolean {
        // A fresh snapshot re-samples the clock, so confirmation is judged against the current
        // time and the caller's state. If the policy does not allow confirmation, nothing changes
        // and false is returned.
        val snap = snapshot(facts, state)
        if (!snap.cooldown.canConfirm) return false
        // The cooldown is cleared before strict is disabled, so no leftover cooldown remains once
        // strict is off.
        store.clearCooldown()
        store.disableStrict()
        audit.record(StudentAuditType.STRICT_DISABLED)
        return true
    }

    /**
     * The authorization is passed to the store as is. Nothing is checked here, and a session is
     * always started and audited.
     */
    suspend fun startMaintenanceSession(authorization: ParentAuthorization) {
        val now = clock.elapsedMs()
        val wall = clock.wallMs()
        val bootId = RemovalCooldownPolicy.bootIdentity(wall, now)
        store.startMaintenance(authorization, now, bootId, wall)
        // Integer division gives whole minutes for the audit text; for example, 900 seconds shows
        // 15 and 90 seconds shows 1.
        audit.record(StudentAuditType.MAINTENANCE_STARTED,
            "${RemovalProtectionPolicy.maintenanceSessionSeconds / 60} 分钟")
    }

    suspend fun endMaintenanceSession() {
        store.endMaintenance()
        audit.record(StudentAuditType.MAINTENANCE_ENDED)
    }

    /**
     * Only records that admin was requested, which feeds the DEVICE_ADMIN entry's requested flag.
     * No audit event is written.
     */
    suspend fun markDeviceAdminRequested() {
        store.setDeviceAdminRequested(true)
    }

    /** Tracks device-admin activation and records device-admin and accessibility loss. */
    suspend fun refreshTamperSignals(
        facts: RemovalExternalFacts,
        state: RemovalProtectionState,
    ) {
        // The active state is queried live, but it is compared with the ever-active flag from the
        // caller-supplied state.
        val adminActive = deviceAdmin.isActive()
        // First activation is persisted once. On later calls the flag is already set, so this
        // branch is skipped.
        if (adminActive && !state.deviceAdminEverActive) {
            store.setDeviceAdminEverActive(true)
        } else if (
            state.deviceAdminEverActive && !adminActive &&
            deviceAdmin.isSupported()
        ) {
            // Loss is audited on every call while admin stays inactive after having been active,
            // and only on devices that support admin. No flag is cleared here.
            audit.record(StudentAuditType.DEVICE_ADMIN_LOST)
        }
        // Accessibility loss is audited only in strict mode, and like admin loss it is recorded on
        // each call while the condition lasts. The detail distinguishes a service that is enabled
        // but not connected from one that is switched off.
        if (state.strictEnabled && !facts.accessibilityEffective) {
            audit.record(
                StudentAuditType.ACCESSIBILITY_LOST,
                if (facts.accessibilityEnabled) "已开启但未连接" else "服务未开启",
            )
        }
    }
}
