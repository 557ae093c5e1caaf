/*
 * Tests drive the production wallet store and its neighbours against the app's real DataStore and
 * Room database under Robolectric. They cover saving and reading back the wallet, daily limits and
 * blocking rules, the reset at a new day, an earn session run by EarnSessionController, the ledger
 * mirror and legacy analytics migration, and the today summary. Every test starts from a DataStore
 * emptied by clearStore. Rule writes reach uiState later, so tests poll with waitFor before
 * asserting. Room reads go through offMain.
 */
package com.obvovo.data

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obvovo.earn.EarnActivityType
import com.obvovo.earn.EarnSessionController
import com.obvovo.earn.EarnSessionStatus
import com.obvovo.earn.EarnTask
import com.obvovo.membership.EffectiveProtectedPackages
import com.obvovo.product.TodayRepository
import com.obvovo.timeeconomy.DailyRuleType
import com.obvovo.timeeconomy.FocusSession
import com.obvovo.timeeconomy.NightProtection
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.TimeWindowRule
import com.obvovo.timeeconomy.TimeWindowWeekday
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// BeforeScrollApp migrates legacy analytics at start; this test runs that migration itself, so a
// plain Application hosts it.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class WalletStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Emptying the preferences before each test means no wallet, economy date or rule is left over
     * from an earlier test in the run.
     */
    @Before
    fun clearStore() = runBlocking<Unit> { context.myTimeDataStore.edit { it.clear() } }

    /**
     * Polls every 20 ms. Once the 5 s deadline, taken once at the start, has passed, the test
     * fails with "timed out waiting for <what>".
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    // Room refuses the main thread, which is the test thread under Robolectric.
    private fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * Runs one query on a worker thread and returns the first column of its first row, closing the
     * cursor afterwards. COUNT(*) always yields one row, but the metadata_version query needs a
     * matching row to exist.
     */
    private fun countRows(sql: String, arg: String): Int = offMain {
        MyTimeDatabase.get(context).query(sql, arrayOf(arg)).use { it.moveToFirst(); it.getInt(0) }
    }

    /**
     * Covers saved rules giving blocking answers, and values persisting into a second store
     * instance.
     */
    @Test
    fun storePersistsWalletLimitsAndRulesAndAnswersBlocking() {
        val store = ProductionWalletStore(context)
        store.loadWallet() // stamps today, as TimeEconomyManager does before it saves
        store.saveWallet(TimeWallet(900, 300, 100))
        store.saveProtectedPackages(setOf("app.video", "app.game"))
        // A preset writes the basic rule and its minutes.
        store.setDailyRuleType(DailyRuleType.BASIC_DAILY_LIMIT)
        // The same 45 on weekdays and weekends makes the basic limit come out the same on any day.
        store.setWeekdayMinutes(45)
        store.setWeekendMinutes(45)
        val monday = LocalDate.of(2025, 3, 3)
        // 2025-03-03 is a Monday. The setters land asynchronously, so the test polls until uiState
        // reports 45 for that day.
        waitFor("basic limit") { store.uiState.value.dailyRule.limitMinutes(monday) == 45 }
        // The new minutes are written before the type switch. The schedule then shows 60 on
        // weekdays and 90 at the weekend.
        store.setWeekdayMinutes(60)
        store.setWeekendMinutes(90)
        store.setDailyRuleType(DailyRuleType.WEEKDAY_SCHEDULE)
        waitFor("schedule") { store.uiState.value.dailyRule.type == DailyRuleType.WEEKDAY_SCHEDULE }
        // Monday reads the weekday 60. Monday plus 5 days is Saturday 8 March, which reads the
        // weekend 90.
        assertEquals(60, store.uiState.value.dailyRule.limitMinutes(monday))
        assertEquals(90, store.uiState.value.dailyRule.limitMinutes(monday.plusDays(5)))

        val at = LocalDateTime.of(2025, 3, 3, 21, 0) // a Monday evening
        store.saveTimeWindowRules(listOf(TimeWindowRule("w1", "app.video", setOf(TimeWindowWeekday.MON), LocalTime.of(20, 0), LocalTime.of(22, 0))))
        store.saveFocusSession(FocusSession(at.plusMinutes(30), setOf("app.game")))
        store.saveNightProtection(NightProtection(true, setOf("app.news"), "23:00", "07:00"))
        // Only the last of the three writes is awaited before the blocking queries run.
        waitFor("rules") { store.uiState.value.nightProtection.enabled }
        // The Monday 20:00–22:00 window on app.video blocks it at 21:00 but not at 23:00.
        assertTrue(store.isTimeWindowBlocked("app.video", at))
        assertFalse(store.isTimeWindowBlocked("app.video", at.plusHours(2)))
        // The focus session ends at 21:30. app.game is blocked at 21:00, but not at exactly 21:30,
        // so the end is exclusive.
        assertTrue(store.isTimeWindowBlocked("app.game", at))
        assertFalse(store.isTimeWindowBlocked("app.game", at.plusMinutes(30)))
        // Night protection (23:00–07:00) blocks app.news at 00:00 on Tuesday but not at 21:00 on
        // Monday.
        assertTrue(store.isTimeWindowBlocked("app.news", at.plusHours(3)))
        assertFalse(store.isTimeWindowBlocked("app.news", at))

        // A fresh instance has nothing in memory, so these values must come from the DataStore.
        val reopened = ProductionWalletStore(context)
        assertEquals(TimeWallet(900, 300, 100), reopened.loadWallet())
        assertEquals(setOf("app.video", "app.game"), reopened.loadProtectedPackages())
        assertEquals(1, reopened.loadTimeWindowRules().size)
    }

    @Test
    fun aNewDayClearsTodaysTotalsButKeepsTheBalance() = runBlocking<Unit> {
        // The economy date is set to yesterday. Loading must keep the 700 s balance, zero the 900
        // s earned and 200 s spent, and stamp the reset time.
        context.myTimeDataStore.edit {
            it[MyTimePreferences.ECONOMY_DATE] = LocalDate.now().minusDays(1).toString()
            it[MyTimePreferences.WALLET_AVAILABLE] = 700L
            it[MyTimePreferences.WALLET_EARNED_TODAY] = 900L
            it[MyTimePreferences.WALLET_SPENT_TODAY] = 200L
        }
        assertEquals(TimeWallet(700, 0, 0), ProductionWalletStore(context).loadWallet())
        assertNotNull(context.myTimeDataStore.data.first()[MyTimePreferences.WALLET_LAST_RESET_AT])
    }

    /**
     * A fake elapsed clock, starting at 1_000_000 ms, drives the controller, so each second of
     * activity is set by hand.
     */
    @Test
    fun earnSessionRunsToARewardInTheStoreAndShortSessionsAreRejected() {
        val store = ProductionWalletStore(context)
        var elapsed = 1_000_000L
        val controller = EarnSessionController(store, elapsedRealtime = { elapsed })
        val task = EarnTask("focus-25", "专注", EarnActivityType.FOCUS, 30, 600, createdAt = 0)

        val started = controller.start(task)
        assertFalse(started.paused)
        elapsed += 10_000
        assertEquals(10L, controller.snapshot()?.activeSeconds)
        // Four steps of 1_500 ms add 6_000 ms. That gives 16 s only if the fractions carry over
        // between polls rather than being cut to 1 s each time.
        repeat(4) { elapsed += 1_500; controller.snapshot() } // polled mid-second: 6 s in all
        assertEquals(16L, controller.snapshot()?.activeSeconds)
        // At 16 s, complete gives no result and instead leaves the stored session paused.
        assertNull(controller.complete())
        assertTrue(store.loadRunningEarnSession()!!.paused)
        elapsed += 60_000 // paused time does not count
        controller.resume()
        elapsed += 25_000
        // Active time is 16 + 25 = 41 s. The 60 s spent paused is not counted.
        val done = controller.complete()

        assertEquals(EarnSessionStatus.COMPLETED, done?.status)
        assertEquals(41L, done?.durationSeconds)
        assertNull(store.loadRunningEarnSession())
        // Completion credits the task's 600 s reward and writes one EARN ledger entry tagged with
        // the task's activity type.
        assertEquals(600L, store.loadWallet().earnedTodaySeconds)
        val entry = store.entries().single()
        assertEquals(WalletEntryType.EARN, entry.type)
        assertEquals("FOCUS", entry.metadata?.earnType)

        // A second run of the same task, abandoned, is CANCELLED and clears the running session.
        // The balance stays at the 600 s from the first run.
        controller.start(task)
        assertEquals(EarnSessionStatus.CANCELLED, controller.abandon()?.status)
        assertNull(store.loadRunningEarnSession())
        assertEquals(600L, store.loadWallet().availableSeconds)
    }

    /**
     * The same entry is recorded twice, then a marker with a new id. Once the marker row appears,
     * the earlier writes have been handled, and the duplicate client id must appear only once.
     */
    @Test
    fun ledgerIsMirroredIntoRoomOnceAndLegacyAnalyticsMigrate() {
        val entry = WalletEntry("EARN:room:1", WalletEntryType.EARN, 120, 1_000, "test", "room", 120, SessionMetadata(500, 900, 120, 1_000, earnType = "FOCUS"))
        MyTimeHistoryRepository.recordWallet(context, entry)
        MyTimeHistoryRepository.recordWallet(context, entry)
        MyTimeHistoryRepository.recordWallet(context, entry.copy(id = "EARN:room:marker"))
        val byClient = "SELECT COUNT(*) FROM wallet_ledger WHERE client_id = ?"
        waitFor("marker row") { countRows(byClient, "EARN:room:marker") == 1 }
        assertEquals(1, countRows(byClient, entry.id))
        // An entry with SessionMetadata is stored with metadata version 1.
        assertEquals(1, countRows("SELECT metadata_version FROM wallet_ledger WHERE client_id = ?", entry.id))

        // The legacy lines are time|date|package with an optional fourth key. The first line
        // carries key k1, the second has no key, and the third is malformed.
        context.getSharedPreferences("protection_analytics", Context.MODE_PRIVATE).edit()
            .putString("block_executed_v1", "1000|2025-03-03|app.video|k1\n2000|2025-03-04|app.game\nbroken line")
            .commit()
        MyTimeHistoryRepository.migrateLegacyAnalytics(context)
        val migration = context.getSharedPreferences("mytime_room_migration", Context.MODE_PRIVATE)
        // Migration runs in the background and sets this flag when done.
        waitFor("migration") { migration.getBoolean("analytics_v1_migrated", false) }
        val byKey = "SELECT COUNT(*) FROM protection_events WHERE execution_key = ?"
        assertEquals(1, countRows(byKey, "k1"))
        // A line with no key is stored under the whole line as its execution key.
        assertEquals(1, countRows(byKey, "2000|2025-03-04|app.game"))
    }

    /**
     * A 600 s reward and a 200 s spend on app.video should give a 400 s balance, 600 earned, 200
     * spent, and app.video as the top spend app.
     */
    @Test
    fun todaySummaryReadsTheStore() {
        val store = ProductionWalletStore(context)
        val economy = TimeEconomyManager(store = store)
        economy.grantReward(600, referenceId = "focus")
        val now = System.currentTimeMillis()
        // The session spans 200_000 ms, which matches the 200 s spend.
        economy.recordEntertainmentSpend(200, referenceId = "v", metadata = SessionMetadata(now - 200_000, now, 200, now, packageName = "app.video"))

        val today = TodayRepository(store, context).read(EffectiveProtectedPackages(listOf("app.video", "app.game"), listOf("app.video"), listOf("app.game")))

        assertEquals(400L, today.walletBalanceSeconds)
        assertEquals(600L, today.earnedSeconds)
        assertEquals(200L, today.spentSeconds)
        assertEquals(listOf("app.video" to 200L), today.topSpendApps)
        assertEquals(1, today.suspendedProtectedCount)
        assertTrue(today.protectionPreviouslyConfigured)
    }
}
