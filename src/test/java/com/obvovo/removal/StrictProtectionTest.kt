/*
 * Checks strict removal protection: enabling it, asking to disable it, waiting out the exit
 * cooldown, confirming or cancelling, and the five-minute maintenance window. The controller reads
 * time through a RemovalClock built on the elapsed field, with wall time as wallAtBoot plus
 * elapsed, so tests move time by adding to elapsed. Assertions read both the store snapshot and
 * the audit entries written by the UI helpers and the controller.
 */
package com.obvovo.removal

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentProtectionAuditStoreProvider
import com.obvovo.ui.RequestRemovalProtectionDisable
import com.obvovo.ui.cancelStrictDisable
import com.obvovo.ui.confirmStrictDisable
import com.obvovo.ui.enableStrictProtection
import com.obvovo.ui.startMaintenanceSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class StrictProtectionTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val store = RemovalProtectionStoreProvider.get(context)
    private val audit = StudentProtectionAuditStoreProvider.get(context)
    /**
     * Starts above zero so the reboot test can move it back down.
     */
    private var elapsed = 1_000_000L
    private val wallAtBoot = 1_700_000_000_000L
    private val controller = RemovalProtectionController(
        store, DeviceAdminCapabilityProvider(context), audit,
        RemovalClock(elapsedMs = { elapsed }, wallMs = { wallAtBoot + elapsed }),
    )
    /**
     * Facts with a configured parent credential and parent management, under which the confirm
     * step logs PARENT_AUTH_SUCCESS.
     */
    private val facts = RemovalExternalFacts.NONE.copy(parentCredentialConfigured = true, parentManaged = true)

    @Before
    fun clean() = runBlocking {
        store.disableStrict()
        store.endMaintenance()
        audit.clear()
    }

    private fun snapshot() = runBlocking { controller.snapshot(facts, store.snapshot()) }

    @Test
    fun disableWaitsForTheCooldownAndIsAudited() = runBlocking {
        enableStrictProtection(controller)
        // The helper returns a function; invoking it starts the cooldown.
        RequestRemovalProtectionDisable(controller, audit)()
        val dialogShown = mutableStateOf(true)
        assertEquals(RemovalProtectionPolicy.exitCooldownSeconds, snapshot().cooldown.remainingSeconds)
        // Confirming during the cooldown leaves strict mode on and the dialog open.
        confirmStrictDisable(controller, facts, mutableStateOf(store.snapshot()), dialogShown)
        assertTrue(store.snapshot().strictEnabled)
        assertTrue(dialogShown.value)

        // Seconds times 1000 to match the clock's milliseconds.
        elapsed += RemovalProtectionPolicy.exitCooldownSeconds * 1000L
        assertTrue(snapshot().cooldown.canConfirm)
        confirmStrictDisable(controller, facts, mutableStateOf(store.snapshot()), dialogShown)

        assertFalse(store.snapshot().strictEnabled)
        assertFalse(dialogShown.value)
        // The audit lists the newest entry first, so it is reversed to compare in the order the
        // steps ran.
        assertEquals(
            listOf(
                StudentAuditType.STRICT_ENABLED, StudentAuditType.COOLDOWN_STARTED,
                StudentAuditType.STRICT_DISABLE_REQUESTED, StudentAuditType.PARENT_AUTH_SUCCESS,
                StudentAuditType.STRICT_DISABLED,
            ),
            audit.snapshot().reversed().map { it.type },
        )
    }

    @Test
    fun cancelKeepsStrictOnAndARepeatedRequestDoesNotRestartTheCooldown() = runBlocking {
        enableStrictProtection(controller)
        controller.requestDisableStrict()
        elapsed += 10_000L
        // A repeated request keeps the first start, so the remainder is the cooldown minus 10,
        // e.g. 50 of 60.
        controller.requestDisableStrict()
        assertEquals(RemovalProtectionPolicy.exitCooldownSeconds - 10, snapshot().cooldown.remainingSeconds)

        cancelStrictDisable(controller)

        assertTrue(store.snapshot().strictEnabled)
        assertEquals(CooldownState.NONE, snapshot().cooldown)
        assertEquals(StudentAuditType.COOLDOWN_CANCELLED, audit.snapshot().first().type)
    }

    @Test
    fun cooldownSurvivesARebootByWallClock() = runBlocking {
        enableStrictProtection(controller)
        controller.requestDisableStrict()
        // Reboot: elapsed restarts near zero while the wall clock moved on by 20 s.
        val wallNow = wallAtBoot + elapsed + 20_000L
        elapsed = 5_000L
        // A new controller built on the rebooted clock reads the stored request, as the app would
        // after a restart.
        val rebooted = RemovalProtectionController(
            store, DeviceAdminCapabilityProvider(context), audit,
            RemovalClock(elapsedMs = { elapsed }, wallMs = { wallNow }),
        ).snapshot(facts, store.snapshot()).cooldown
        assertTrue(rebooted.rebooted)
        // The cooldown is counted by wall clock across the reboot, so 20 s of it are gone.
        assertEquals(RemovalProtectionPolicy.exitCooldownSeconds - 20, rebooted.remainingSeconds)
    }

    @Test
    fun maintenanceWindowMutesTheSettingsGuardForFiveMinutes() = runBlocking {
        enableStrictProtection(controller)
        startMaintenanceSession(controller, audit)
        val area = SettingsRiskArea.MYTIME_APP_INFO
        val during = snapshot().maintenance
        assertTrue(during.active)
        assertFalse(SettingsGuardPolicy.shouldReport(area, strictEnabled = true, maintenanceActive = during.active))
        // MAINTENANCE_STARTED sits at index 1 of the newest-first audit, with one newer entry
        // written after it.
        assertEquals(StudentAuditType.MAINTENANCE_STARTED, audit.snapshot()[1].type)

        // Five minutes of elapsed time close the window, and the guard reports again.
        elapsed += 5 * 60_000L
        val after = snapshot().maintenance
        assertFalse(after.active)
        assertTrue(SettingsGuardPolicy.shouldReport(area, strictEnabled = true, maintenanceActive = after.active))
    }
}
