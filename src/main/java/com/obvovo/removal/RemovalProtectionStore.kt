/*
 * Keeps Strict mode, a cooldown, a maintenance (protection-relaxation) session and two
 * device-admin flags in one preferences DataStore, and exposes them as a single observed state.
 * Every write goes through one atomic edit on the IO dispatcher and returns the Preferences that
 * edit produced. Readers either collect the state flow or take a one-off snapshot. Cleared keys
 * read back through the mapper's defaults of false and 0.
 */
package com.obvovo.removal

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 단일 DataStore 기반 영속층.
 * Strict / 냉각 / 보호 완화 / device-admin 신호를 한 파일에 둬 트랜잭션 + 관찰을 일관되게 한다.
 */
class RemovalProtectionStore(private val dataStore: DataStore<Preferences>) {

    /**
     * A missing key maps to false or 0L, so a cleared cooldown reads as all-zero anchors.
     * distinctUntilChanged drops an emission when a write leaves every mapped field equal, for
     * example setting DEVICE_ADMIN_REQUESTED to true when it is already true.
     */
    val state: Flow<RemovalProtectionState> =
        dataStore.data
            .map { prefs ->
                RemovalProtectionState(
                    strictEnabled = prefs[RemovalKeys.STRICT_ENABLED] ?: false,
                    strictEnabledAt = prefs[RemovalKeys.STRICT_ENABLED_AT] ?: 0L,
                    cooldown = CooldownAnchors(
                        startedAtElapsedMs = prefs[RemovalKeys.COOLDOWN_ELAPSED] ?: 0L,
                        startedBootIdentity = prefs[RemovalKeys.COOLDOWN_BOOT] ?: 0L,
                        startedAtWallMs = prefs[RemovalKeys.COOLDOWN_WALL] ?: 0L,
                    ),
                    maintenance = MaintenanceAnchors(
                        startedAtElapsedMs = prefs[RemovalKeys.MAINT_ELAPSED] ?: 0L,
                        startedBootIdentity = prefs[RemovalKeys.MAINT_BOOT] ?: 0L,
                        startedAtWallMs = prefs[RemovalKeys.MAINT_WALL] ?: 0L,
                        authorized = prefs[RemovalKeys.MAINT_AUTHORIZED] ?: false,
                    ),
                    deviceAdminRequested = prefs[RemovalKeys.DEVICE_ADMIN_REQUESTED] ?: false,
                    deviceAdminEverActive = prefs[RemovalKeys.DEVICE_ADMIN_EVER_ACTIVE] ?: false,
                )
            }
            .distinctUntilChanged()

    /**
     * Suspends until the current mapped state is available, then stops collecting.
     */
    suspend fun snapshot(): RemovalProtectionState = state.first()

    /** Strict 를 켜고 진행 중이던 냉각 기록은 지운다. */
    suspend fun enableStrict(
        nowWallMs: Long,
    ): Preferences = withContext(Dispatchers.IO) {
        // All of these changes apply in one transaction. Observers never see Strict enabled
        // alongside a leftover cooldown, or a cooldown with only some of its three anchors
        // removed.
        dataStore.edit { prefs ->
            prefs[RemovalKeys.STRICT_ENABLED] = true
            prefs[RemovalKeys.STRICT_ENABLED_AT] = nowWallMs
            prefs.remove(RemovalKeys.COOLDOWN_ELAPSED)
            prefs.remove(RemovalKeys.COOLDOWN_WALL)
            prefs.remove(RemovalKeys.COOLDOWN_BOOT)
        }
    }

    /**
     * Keys are removed rather than set to false, so strictEnabled reads as false and
     * strictEnabledAt reads as 0. Any cooldown is dropped in the same edit.
     */
    suspend fun disableStrict(): Preferences =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs ->
                prefs.remove(RemovalKeys.STRICT_ENABLED)
                prefs.remove(RemovalKeys.STRICT_ENABLED_AT)
                prefs.remove(RemovalKeys.COOLDOWN_ELAPSED)
                prefs.remove(RemovalKeys.COOLDOWN_WALL)
                prefs.remove(RemovalKeys.COOLDOWN_BOOT)
            }
        }

    /**
     * Overwrites any earlier anchors and does not check whether Strict is on. Elapsed time, boot
     * identity and wall time are written together, so the three always belong to the same start.
     */
    suspend fun startCooldown(
        startedAtElapsedMs: Long,
        startedBootIdentity: Long,
        startedAtWallMs: Long,
    ): Preferences =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs ->
                prefs[RemovalKeys.COOLDOWN_ELAPSED] = startedAtElapsedMs
                prefs[RemovalKeys.COOLDOWN_BOOT] = startedBootIdentity
                prefs[RemovalKeys.COOLDOWN_WALL] = startedAtWallMs
            }
        }

    /**
     * Removes only the three cooldown anchors and leaves Strict and maintenance state untouched.
     */
    suspend fun clearCooldown(): Preferences =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs ->
                prefs.remove(RemovalKeys.COOLDOWN_ELAPSED)
                prefs.remove(RemovalKeys.COOLDOWN_WALL)
                prefs.remove(RemovalKeys.COOLDOWN_BOOT)
            }
        }

    /** 보호 완화 세션 시작 기록. 부모 승인 플래그를 함께 남긴다. */
    suspend fun startMaintenance(
        authorization: ParentAuthorization,
        startedAtElapsedMs: Long,
        startedBootIdentity: Long,
        startedAtWallMs: Long,
    ): Preferences =
        withContext(Dispatchers.IO) {
            // MAINT_AUTHORIZED is always written as true, whatever the authorization value holds.
            dataStore.edit { prefs ->
                prefs[RemovalKeys.MAINT_ELAPSED] = startedAtElapsedMs
                prefs[RemovalKeys.MAINT_BOOT] = startedBootIdentity
                prefs[RemovalKeys.MAINT_WALL] = startedAtWallMs
                prefs[RemovalKeys.MAINT_AUTHORIZED] = true
            }
        }

    /**
     * All four maintenance keys are removed together, so the state reads back as zero anchors with
     * authorized false.
     */
    suspend fun endMaintenance(): Preferences =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs ->
                prefs.remove(RemovalKeys.MAINT_ELAPSED)
                prefs.remove(RemovalKeys.MAINT_BOOT)
                prefs.remove(RemovalKeys.MAINT_WALL)
                prefs.remove(RemovalKeys.MAINT_AUTHORIZED)
            }
        }

    /**
     * Writes the flag as given, so false is stored explicitly rather than removed.
     */
    suspend fun setDeviceAdminRequested(requested: Boolean): Preferences =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs -> prefs[RemovalKeys.DEVICE_ADMIN_REQUESTED] = requested }
        }

    /**
     * Writes the flag as given. Nothing here keeps it from being set back to false.
     */
    suspend fun setDeviceAdminEverActive(everActive: Boolean): Preferences =
        withContext(Dispatchers.IO) {
            dataStore.edit { prefs -> prefs[RemovalKeys.DEVICE_ADMIN_EVER_ACTIVE] = everActive }
        }
}
