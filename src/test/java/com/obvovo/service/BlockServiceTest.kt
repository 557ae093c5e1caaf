/*
 * Runs BlockService, an AccessibilityService, under Robolectric and feeds it window-change events.
 * The tests check wallet spending, starts of BlockActivity, the remaining-time capsule, student
 * entertainment rules and strict-mode auditing of settings pages. connect seeds the wallet and
 * protected packages, creates the service, calls onServiceConnected and waits for
 * AccessibilityConnectionState to be ready; foreground needs the service that connect sets. Time
 * moves through ShadowSystemClock, and effects that do not show at once are polled with waitFor.
 * The data store is cleared before each test and the service is destroyed after it.
 */
package com.obvovo.service

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obvovo.BlockActivity
import com.obvovo.activity.ActivityFact
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityType
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.data.myTimeDataStore
import com.obvovo.protection.AccessibilityConnectionState
import com.obvovo.protection.ProtectionPrefs
import com.obvovo.removal.RemovalProtectionStoreProvider
import com.obvovo.student.EntertainmentMode
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentStoreProvider
import com.obvovo.student.StudentOwnershipStoreProvider
import com.obvovo.student.StudentProtectionAuditStoreProvider
import com.obvovo.student.StudentUsageStoreProvider
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.WalletEntryType
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowWindowManagerImpl

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class BlockServiceTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val app get() = shadowOf(context as Application)
    /**
     * Null until connect builds the service, so stopService destroys only a service that was
     * created.
     */
    private var controller: ServiceController<BlockService>? = null
    private lateinit var service: BlockService

    /**
     * Empties the app data store before each test, so no wallet, packages or rules carry over.
     */
    @Before
    fun clearStore() = runBlocking<Unit> { context.myTimeDataStore.edit { it.clear() } }

    @After
    fun stopService() { controller?.destroy() }

    /**
     * Polls check for up to five seconds, idling the main looper and sleeping 20 ms between tries,
     * and fails with the given name on timeout.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    // The system calls onServiceConnected once the user has enabled the service; Robolectric does not.
    private fun connect(wallet: Long, vararg protectedPackages: String) {
        val store = ProductionWalletStoreProvider.get(context)
        store.loadWallet()
        // The wallet and protected packages are saved before the service is created, so they are
        // in place when it connects.
        store.saveWallet(TimeWallet(wallet, 0, 0))
        store.saveProtectedPackages(protectedPackages.toSet())
        controller = Robolectric.buildService(BlockService::class.java).create()
        service = controller!!.get()
        // onServiceConnected is protected in AccessibilityService, so reflection makes it callable
        // here.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        waitFor("protection applied") { AccessibilityConnectionState.ready }
    }

    private fun foreground(pkg: String, root: String = pkg, className: String? = null) {
        // The active window's root can name a different package than the event, e.g. a late event
        // from one app arriving under this app's own window.
        Shadow.extract<ShadowAccessibilityService>(service).setRootInActiveWindow(AccessibilityNodeInfo().apply { packageName = root })
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            packageName = pkg
            this.className = className
        })
    }

    private fun advance(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    /**
     * Drains started activities until one targets BlockActivity; the others are consumed, and null
     * means none was started.
     */
    private fun nextBlock(): Intent? =
        generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == BlockActivity::class.java.name }

    private fun capsuleText(): String? {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE))
        // The capsule is the single TextView in the shadow window manager; the result is null when
        // there is none or more than one.
        return wm.views.filterIsInstance<TextView>().singleOrNull()?.text?.toString()
    }

    @Test
    fun tenSecondsInAProtectedAppSpendTenSecondsAndWriteOneEntry() {
        connect(600, "app.video", "app.zoo") // a FREE account protects only the first
        foreground("app.video")
        advance(10)
        foreground("app.notes") // leaving settles the running session
        val store = ProductionWalletStoreProvider.get(context)
        // 600 s minus the 10 s spent leaves 590, recorded as one SPEND entry tagged with the
        // package.
        assertEquals(590L, store.loadWallet().availableSeconds)
        val spend = store.entries().single { it.type == WalletEntryType.SPEND }
        assertEquals(10L, spend.amountSeconds)
        assertEquals("app.video", spend.metadata?.packageName)
        // The narrowed set is enforced but never saved over the user's choice.
        assertEquals(setOf("app.video", "app.zoo"), store.loadProtectedPackages())
    }

    @Test
    fun anEmptyWalletStartsTheBlockActivityWithThePackage() {
        connect(0, "app.video")
        foreground("app.notes")
        // An unprotected app starts nothing, even with an empty wallet.
        assertNull(nextBlock())
        foreground("app.video")
        val block = nextBlock()!!
        assertEquals("app.video", block.getStringExtra(BlockActivity.EXTRA_BLOCKED_PACKAGE))
        // NEW_TASK is needed because the block screen is started from a service rather than from
        // an activity.
        assertTrue(block.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun blockScreenEarnsOrLeavesAndLeavingEndsTheSession() {
        connect(0, "app.video")
        foreground("app.video")
        val block = nextBlock()!!
        // The block screen is launched with the service's intent, so it carries the blocked
        // package extra.
        ActivityScenario.launch<BlockActivity>(block).use {
            compose.onNodeWithText("去赚时间").assertExists()
            compose.onNodeWithText("现在离开").performClick()
            val home = app.nextStartedActivity
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
            // Leaving starts the home screen and broadcasts ACTION_LEAVE_BLOCK for the service.
            assertTrue(app.broadcastIntents.any { it.action == BlockService.ACTION_LEAVE_BLOCK })
        }
        // Idling delivers the leave broadcast to the service before the next events arrive.
        shadowOf(Looper.getMainLooper()).idle()
        // A late event of the blocked app under our own window is ignored while leaving.
        foreground("app.video", root = context.packageName)
        assertNull(nextBlock())
        foreground("com.android.launcher3")
        // A launcher in front ends the block session, and the service broadcasts
        // ACTION_BLOCK_SESSION_ENDED.
        assertTrue(app.broadcastIntents.any { it.action == BlockActivity.ACTION_BLOCK_SESSION_ENDED })

        ActivityScenario.launch<BlockActivity>(block).use {
            compose.onNodeWithText("去赚时间").performClick()
            val earn = app.nextStartedActivity
            assertEquals("com.obvovo.MainActivity", earn.component?.className)
            assertTrue(earn.getBooleanExtra("open_earn", false))
        }
    }

    @Test
    fun capsuleShowsTheRemainingTimeOnlyForAProtectedApp() {
        connect(600, "app.video")
        foreground("app.video")
        // 600 s in the wallet reads as 10:00, and after five more seconds as 09:55.
        assertEquals("剩余 10:00", capsuleText())
        advance(5)
        foreground("app.video") // each reconcile redraws with the running session's time
        assertEquals("剩余 09:55", capsuleText())
        foreground("app.notes")
        assertNull(capsuleText())
        // With the capsule setting off, even a protected app shows no capsule.
        ProtectionPrefs.setFloatingCapsuleEnabled(context, false)
        foreground("app.video")
        assertNull(capsuleText())
    }

    @Test
    fun studentEntertainmentAppIsBlockedByRuleAndAfterItsDailyBudget() = runBlocking<Unit> {
        // Sets up student mode, in which the entertainment rules below apply.
        StudentOwnershipStoreProvider.get(context).setupStudent("2580")
        val rules = StudentEntertainmentStoreProvider.get(context)
        // BLOCKED mode blocks app.game although it is not among the protected packages.
        rules.configure(EntertainmentMode.BLOCKED, 600)
        rules.setEntertainmentPackages(setOf("app.game"))
        connect(600, "app.video")
        // The event is resent until a block appears, since the rule may not be in effect on the
        // first try.
        waitFor("blocked by rule") { foreground("app.game"); nextBlock() != null }

        // An adult's session earlier today adds nothing to the student's budget.
        ActivityFactsStore.record(context, ActivityFact(ActivityType.FOCUS, "专注", 31, System.currentTimeMillis()))
        // A daily limit of 10 s lets the app run until that budget is used.
        rules.configure(EntertainmentMode.DAILY_LIMIT, 10)
        waitFor("daily budget applied") {
            foreground("app.notes")
            // Drains everything started so far, so nextBlock only sees what follows app.game.
            while (app.nextStartedActivity != null) Unit
            foreground("app.game")
            nextBlock() == null
        }
        // Spends the full budget; leaving and returning then blocks app.game.
        advance(10)
        foreground("app.notes")
        foreground("app.game")
        assertEquals("app.game", nextBlock()?.getStringExtra(BlockActivity.EXTRA_BLOCKED_PACKAGE))
        val usage = StudentUsageStoreProvider.get(context)
        // Today's student usage reaches the 10 s spent in app.game.
        waitFor("usage recorded") { runBlocking { usage.snapshotToday() } == 10L }
        // The budget, not the wallet, pays for an entertainment app the user did not protect.
        assertEquals(600L, ProductionWalletStoreProvider.get(context).loadWallet().availableSeconds)
    }

    @Test
    fun strictModeAuditsAccessibilitySettingsPages() = runBlocking<Unit> {
        // Strict mode is on before the service connects, with no protected packages.
        RemovalProtectionStoreProvider.get(context).enableStrict(System.currentTimeMillis())
        connect(600)
        val audit = StudentProtectionAuditStoreProvider.get(context)
        waitFor("audit") {
            // An accessibility settings page of the system settings app, resent until
            // SETTINGS_GUARD_TRIGGERED is audited.
            foreground("com.android.settings", className = "com.android.settings.AccessibilitySettings")
            runBlocking { audit.snapshot() }.any { it.type == StudentAuditType.SETTINGS_GUARD_TRIGGERED }
        }
    }
}
