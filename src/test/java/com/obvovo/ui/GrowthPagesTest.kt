/*
 * Opens the wallet, history, medal, growth and insight pages by route in MainActivity after a
 * sign-up, seeding each page with data written straight to the stores it reads. see waits up to 10
 * s for a label and then scrolls it into view; that step fails if no node or several nodes carry
 * the label. Every opened controller is kept so closePages can destroy it after each test.
 */
package com.obvovo.ui

import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvovo.MainActivity
import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityFact
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityType
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.medal.MedalRepository
import com.obvovo.net.StandInTest
import com.obvovo.reading.ReadingDocument
import com.obvovo.reading.ReadingLibrary
import com.obvovo.reading.ReadingScreenSessionRecorder
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.TimeEconomyManager
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The wallet, history and medal pages, opened by route in the logged-in shell. */
class GrowthPagesTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun loggedIn() {
        signUp()
    }

    private val opened = mutableListOf<ActivityController<MainActivity>>()

    @After
    fun closePages() {
        // Steps each controller through pause, stop and destroy in lifecycle order.
        opened.forEach { it.pause().stop().destroy() }
    }

    private fun open(route: String): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route))
            .setup().also { opened += it }.get()

    private fun see(text: String) {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performScrollTo()
    }

    @Test
    fun aGrantAndASpendShowOnTheWalletTabUnderTodayWithTheirLabels() {
        val now = System.currentTimeMillis()
        val economy = TimeEconomyManager(store = ProductionWalletStoreProvider.get(context))
        // 1 200 s granted as FOCUS and 300 s spent in one app both end now, so both fall under
        // today.
        economy.grantReward(1_200L, metadata = SessionMetadata(now - 1_200_000, now, 1_200L, now, earnType = "FOCUS"))
        economy.recordEntertainmentSpend(300L, metadata = SessionMetadata(now - 300_000, now, 300L, now, packageName = "com.example.game"))

        open("wallet")

        see("今天")
        see("专注")
        // The wallet shows whole minutes: 1 200 s as +20分 and 300 s as -5分. The grant is labelled
        // 专注 and the spend is labelled by its package name.
        see("+20分")
        see("com.example.game")
        see("-5分")
    }

    @Test
    fun theHistoryPageTotalsARecordedFact() {
        // 1 500 s of exercise is 25 minutes.
        ActivityFactsStore.record(context, ActivityFact(ActivityType.EXERCISE, "晨跑", 1_500L, System.currentTimeMillis()))

        open("history")

        see("活动记录")
        see("运动")
        // Today's list and the recent list both hold it; the totals above count its 25 minutes.
        assertEquals(2, compose.onAllNodes(hasText("晨跑")).fetchSemanticsNodes().size)
        assertTrue(compose.onAllNodes(hasText("25分")).fetchSemanticsNodes().size >= 3)
    }

    @Test
    fun aFinishedReadingUnlocksItsMedalWhoseDateIsSavedAndShownOnTheDetailPage() {
        val doc = ReadingDocument(uri = "content://book/1", name = "小王子", mime = "text/plain", addedAt = 0L)
        // The recorder is built for one document and disposed at once; the test expects that
        // disposal alone records the reading and unlocks starter_reading.
        ReadingScreenSessionRecorder(
            context, mutableStateOf(false), mutableStateOf(doc.uri), mutableStateOf(120L),
            mutableStateOf(ReadingLibrary(listOf(doc))), mutableStateOf(ActivityActorContext.ADULT),
        ).dispose()

        val unlockedAt = MedalRepository.load(context)["starter_reading"]?.unlockedAt
        assertNotNull(unlockedAt)
        // The medal: route opens the detail page for a single medal id.
        open("medal:starter_reading")

        see("第一次阅读")
        // The expected date formats the saved unlock time in the system zone as yyyy年M月d日.
        see("达成于 " + Instant.ofEpochMilli(unlockedAt!!).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy年M月d日")))
    }

    @Test
    fun theGrowthHubLoadsAndShowsTheMedalCard() {
        open("growth")

        see("最近获得")
        see("全部勋章 ›")
        see("了解你的时间习惯")
    }

    @Test
    fun withoutUsageAccessTheInsightPageSaysSoAndOpensTheSetting() {
        // Usage stats access is set to ignored for this app before the page opens.
        shadowOf(context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName, AppOpsManager.MODE_IGNORED)
        val main = open("insight")

        see("需要“使用情况访问”权限")
        compose.onNodeWithText("去开启").performClick()

        // 去开启 must start the system screen for usage access settings.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).nextStartedActivity.action)
    }
}
