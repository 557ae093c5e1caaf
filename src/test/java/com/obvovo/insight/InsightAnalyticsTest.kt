/*
 * Tests the insight and analytics helpers with fixed inputs: block and foreground analytics in
 * preferences, day quality deciding the spend baseline, growth metrics from the ledger, daily
 * growth content, the insight snapshot's split at midnight, and usage stats read from shadowed
 * system services. Times are built in UTC around a fixed today through at(). Ledger rows go into
 * an in-memory store, which JUnit creates anew for each test.
 */
package com.obvovo.insight

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Process
import androidx.test.core.app.ApplicationProvider
import com.obvovo.analytics.DailyDataQualityBackend
import com.obvovo.analytics.DailyDataQualityRepository
import com.obvovo.analytics.DailyDataQualityStatus
import com.obvovo.analytics.ExperienceAnalytics
import com.obvovo.analytics.ProtectionAnalytics
import com.obvovo.growth.DailyGrowthContent
import com.obvovo.product.GrowthMetricsRepository
import com.obvovo.product.GrowthTopApp
import com.obvovo.product.ObservedSpendBaseline
import com.obvovo.product.ObservedSpendBaselineRepository
import com.obvovo.timeeconomy.InMemoryWalletLedgerStore
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InsightAnalyticsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val zone = ZoneOffset.UTC
    private val today = LocalDate.of(2025, 3, 10)
    private val store = InMemoryWalletLedgerStore()

    /**
     * Epoch milliseconds for the given hour of a UTC day. For example, at(today, 20) is midnight
     * on 10 March plus 72_000_000 ms.
     */
    private fun at(day: LocalDate, hour: Int) = day.atStartOfDay(zone).toInstant().toEpochMilli() + hour * 3_600_000L

    /**
     * Metadata is attached only when a package is given. Its session ends at time and starts
     * seconds × 1000 ms earlier.
     */
    private fun entry(id: String, type: WalletEntryType, seconds: Long, time: Long, pkg: String? = null) =
        WalletEntry(id, type, seconds, time, "test", id, 0, pkg?.let { SessionMetadata(time - seconds * 1000, time, seconds, time, packageName = it) })

    /**
     * Same 20 ms polling with a 5 s limit, but with no message on timeout.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!check()) { check(System.currentTimeMillis() < end); Thread.sleep(20) }
    }

    /**
     * Block records are kept only per distinct package and time, and only for a known package.
     */
    @Test
    fun protectionAndExperienceAnalyticsCountBlocksVisitsAndStops() {
        ProtectionAnalytics.recordBlockExecuted(context, "app.video", 100)
        ProtectionAnalytics.recordBlockExecuted(context, "app.video", 100)
        ProtectionAnalytics.recordBlockExecuted(context, null, 150)
        ProtectionAnalytics.recordBlockExecuted(context, "app.game", 200)
        waitFor { ProtectionAnalytics.read(context).appToday.containsKey("app.game") }
        val summary = ProtectionAnalytics.read(context)
        // The two identical app.video records count once. The record with no package appears
        // neither in the per-app map nor in today's total of 2.
        assertEquals(mapOf("app.video" to 1, "app.game" to 1), summary.appToday)
        assertEquals(2, summary.today)
        assertEquals(1, summary.streakDays)

        // Repeated observations of one package form a single session. A different package ends it
        // as a switch, a non-interactive observation ends it as screen off, and finishActive ends
        // the last one with the reason given.
        ExperienceAnalytics.observeForeground(context, "app.video", isProtected = true, interactive = true, walletSeconds = 600)
        ExperienceAnalytics.observeForeground(context, "app.video", isProtected = true, interactive = true, walletSeconds = 590)
        ExperienceAnalytics.observeForeground(context, "app.game", isProtected = true, interactive = true, walletSeconds = 580)
        ExperienceAnalytics.observeForeground(context, "app.game", isProtected = true, interactive = false, walletSeconds = 570)
        ExperienceAnalytics.observeForeground(context, "app.news", isProtected = true, interactive = true, walletSeconds = 560)
        ExperienceAnalytics.finishActive(context, "USER_LEFT", 550)
        val sessions = ExperienceAnalytics.sessions(context)
        assertEquals(listOf("app.video", "app.game", "app.news"), sessions.map { it.packageName })
        assertEquals(listOf("TRANSIENT_SWITCH", "SCREEN_OFF", "USER_LEFT"), sessions.map { it.endReason })
        // A visit shorter than the minimum is not a voluntary stop.
        assertTrue(ExperienceAnalytics.voluntaryStops(context).isEmpty())
    }

    /**
     * Backed by a string held in the test.
     */
    @Test
    fun dataQualityDecidesWhichDaysFormTheSpendBaseline() {
        var raw: String? = null
        val quality = DailyDataQualityRepository(object : DailyDataQualityBackend {
            override fun read() = raw
            override fun write(value: String) { raw = value }
        })
        (1..7).forEach { back ->
            val day = today.minusDays(back.toLong())
            quality.observe(at(day, 0), zone)
            store.appendEntry(entry("s$back", WalletEntryType.SPEND, back * 100L, at(day, 20)))
        }
        val repository = ObservedSpendBaselineRepository(store, quality, zone) { today }
        assertEquals(400L, (repository.read() as ObservedSpendBaseline.Ready).baselineSeconds)

        // A wallet that hits zero on the day three back marks that day supply-constrained. Its 300
        // s spend drops out, and the repository reports Building with 6 usable days.
        quality.recordWalletZero(at(today.minusDays(3), 21), zone)
        val record = quality.records().single { it.localDate == today.minusDays(3).toString() }
        assertEquals(setOf(DailyDataQualityStatus.SUPPLY_CONSTRAINED), quality.assess(record, today, true, zone).statuses)
        assertEquals(ObservedSpendBaseline.Building(6), repository.read())
    }

    /**
     * Covers how ledger entries fall into today, the seven-day window and per-app totals.
     */
    @Test
    fun growthMetricsAndDailyGrowthContent() {
        store.appendEntry(entry("e1", WalletEntryType.EARN, 600, at(today, 9)))
        store.appendEntry(entry("s1", WalletEntryType.SPEND, 100, at(today, 10), "app.a"))
        store.appendEntry(entry("s2", WalletEntryType.SPEND, 200, at(today, 11), "app.b"))
        store.appendEntry(entry("s3", WalletEntryType.SPEND, 300, at(today.minusDays(1), 11), "app.a"))
        store.appendEntry(entry("s4", WalletEntryType.SPEND, 50, at(today.minusDays(2), 11)))
        store.appendEntry(entry("old", WalletEntryType.SPEND, 999, at(today.minusDays(7), 11), "app.c"))

        val metrics = GrowthMetricsRepository(store, zone) { today }.read()

        assertEquals(600L, metrics.todayEarnSeconds)
        // Today's spend is s1 + s2 = 100 + 200 = 300.
        assertEquals(300L, metrics.todaySpendSeconds)
        // The seven days are 300 + 300 (yesterday) + 50 (two days back) = 650. The 999 s entry
        // from seven days back falls outside the window.
        assertEquals(650L, metrics.sevenDaySpendSeconds)
        // app.a adds up 100 today and 300 yesterday for 400. Today's ranking instead puts app.b
        // (200) ahead of app.a (100).
        assertEquals(listOf("app.a" to 400L, "app.b" to 200L), metrics.topApps.map { it.packageName to it.spendSeconds })
        assertEquals(listOf("app.b", "app.a"), metrics.todayTopApps.map(GrowthTopApp::packageName))
        // s4 has no package, so its 50 s is reported as unattributed.
        assertEquals(50L, metrics.unattributedSpendSeconds)

        assertEquals(DailyGrowthContent.forDate(today), DailyGrowthContent.forDate(today))
        // One full cycle of epoch days yields as many distinct items as the content holds, so no
        // item repeats within a cycle.
        assertEquals(DailyGrowthContent.size, (0L until DailyGrowthContent.size).map { DailyGrowthContent.forEpochDay(it) }.toSet().size)
        val history = DailyGrowthContent.history(today, 5)
        // History runs newest first, from today back to today minus 4 for a count of 5.
        assertEquals(listOf(today, today.minusDays(4)), listOf(history.first().first, history.last().first))
        assertTrue(history.all { it.second.topic.isNotBlank() && it.second.body.isNotBlank() && it.second.action.isNotBlank() })
    }

    @Test
    fun insightEngineSplitsSessionsAcrossMidnight() {
        // The session runs from 23:00 on 9 March to 01:00 on 10 March, one hour on each side of
        // midnight. It is tagged with a 7_200 s duration, while the ledger amount is 600 s.
        val night = SessionMetadata(at(today, 0) - 3_600_000, at(today, 1), 7_200, at(today, 1), packageName = "app.video")
        val entries = listOf(
            entry("e1", WalletEntryType.EARN, 1_000, at(today, 9)),
            WalletEntry("s1", WalletEntryType.SPEND, 600, at(today, 1), "test", "s1", 400, night),
        )

        val snapshot = TimeInsightEngine(zone) { today }.buildSnapshot(TimeWallet(400, 1_000, 300), entries)

        assertEquals(1_000L, snapshot.today.earnedSeconds)
        // The 600 s spend is split in proportion to the hours, giving 300 s today and 300 s on the
        // previous day.
        assertEquals(300L, snapshot.today.spentSeconds)
        assertEquals(300L, snapshot.previousDay.spentSeconds)
        // Net over seven days is 1_000 earned minus 600 spent.
        assertEquals(400L, snapshot.sevenDay.netSeconds)
        assertEquals(0L, snapshot.openingBalanceSeconds)
        assertEquals(7, snapshot.trend.size)
        // The earn entry has no metadata and counts as legacy. The spend with metadata counts as
        // version 1.
        assertEquals(1, snapshot.legacyEventCount)
        assertEquals(1, snapshot.metadataV1EventCount)
    }

    @Test
    fun usageStatsSourceNeedsAccessThenReadsForegroundTime() {
        val source = UsageStatsSource(context)
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        // With the usage-stats app-op set to ignored, the snapshot reports no access.
        assertFalse(source.loadSnapshot().granted)

        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(context.getSystemService(UsageStatsManager::class.java))
        // Start of yesterday in the device zone. The events are placed relative to it, so index 5
        // of sevenDays is yesterday and index 4 is the day before.
        val yesterday = LocalDate.now(ZoneId.systemDefault()).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val minute = 60_000L
        usage.addEvent("app.music", yesterday - 10 * minute, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("app.music", yesterday + 10 * minute, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("app.video", yesterday + 600 * minute, UsageEvents.Event.ACTIVITY_RESUMED)
        // The app's own package comes to the front mid-bout, but it does not cut the app.video
        // bout, which keeps its full 30 minutes.
        usage.addEvent(context.packageName, yesterday + 610 * minute, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("app.video", yesterday + 630 * minute, UsageEvents.Event.ACTIVITY_PAUSED)
        usage.addEvent("app.game", yesterday + 640 * minute, UsageEvents.Event.ACTIVITY_RESUMED)
        usage.addEvent("app.game", yesterday + 645 * minute, UsageEvents.Event.ACTIVITY_STOPPED)

        val snapshot = source.loadSnapshot()

        assertTrue(snapshot.granted)
        // The bout across midnight counts its ten minutes in each day.
        assertEquals(2_700L, snapshot.yesterday.totalSeconds)
        assertEquals(2_700L, snapshot.sevenDays[5].totalSeconds)
        assertEquals(600L, snapshot.sevenDays[4].totalSeconds)
        // The ranking adds up both days, so app.music has 600 + 600 = 1_200 s. The app's own
        // package does not appear.
        assertEquals(listOf("app.video" to 1_800L, "app.music" to 1_200L, "app.game" to 300L), snapshot.ranking.map { it.packageName to it.foregroundSeconds })
    }
}
