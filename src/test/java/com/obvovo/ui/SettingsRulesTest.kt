/*
 * Tests the rule pages on a free account whose one protected app is "app.video", opening
 * MainActivity straight on a route. Results are checked through the wallet store's uiState,
 * loadMaxAvailableSeconds and isTimeWindowBlocked. The data store is cleared before and after each
 * test, and every activity opened is kept so @After can close it. The tests cover the daily limit
 * preset, the schedule choice that sends a free account to VipActivity, the time-window editor, a
 * focus session and night protection.
 */
package com.obvovo.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.obvovo.MainActivity
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.data.myTimeDataStore
import com.obvovo.net.AuthStore
import com.obvovo.net.StandInTest
import com.obvovo.timeeconomy.DailyRuleType
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SettingsRulesTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val store by lazy { ProductionWalletStoreProvider.get(context) }
    private val app = "app.video"

    @Before
    fun freeAccountWithOneProtectedApp() {
        runBlocking<Unit> { context.myTimeDataStore.edit { it.clear() } }
        AuthStore.clear(context)
        signUp()
        store.saveProtectedPackages(setOf(app))
    }

    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<MainActivity>>()

    @After
    fun closeActivitiesAndClearTheRules() {
        opened.forEach { it.pause().stop().destroy() }
        runBlocking<Unit> { context.myTimeDataStore.edit { it.clear() } }
    }

    @Test
    fun settingsLeadsToTheDailyRuleWhoseSavedPresetIsTheWalletCap() {
        open("settings")
        tap("每日时间规则")
        tap("60 分钟")

        compose.waitUntil(5_000) { store.uiState.value.dailyRule.dailyLimitMinutes == 60 }
        val rule = store.uiState.value.dailyRule
        assertEquals(DailyRuleType.BASIC_DAILY_LIMIT, rule.type)
        assertEquals(60, rule.limitMinutes(LocalDate.now()))
        // The preset becomes the wallet cap in seconds: 60 minutes gives 60 × 60 = 3600, and 45
        // minutes below gives 2700.
        assertEquals(3600L, store.loadMaxAvailableSeconds())

        tap("45 分钟")
        compose.waitUntil(5_000) { store.uiState.value.dailyRule.dailyLimitMinutes == 45 }
        assertEquals(2700L, store.loadMaxAvailableSeconds())
    }

    @Test
    fun aFreeAccountTappingTheScheduleIsSentToTheVipPage() {
        val main = open("rules:max_time")
        tap("工作日 / 周末")

        val next = shadowOf(main).nextStartedActivity
        assertEquals(VipActivity::class.java.name, next.component?.className)
        // The schedule stays unchosen, and 每天相同 is still the marked option.
        compose.onNodeWithText("● 每天相同").assertExists()
    }

    @Test
    fun aTimeWindowSavedInTheEditorBlocksTheAppNowAndNotOutsideIt() {
        val now = LocalDateTime.now()
        open("rules:time_windows")
        // Taps all seven day chips, Monday to Sunday, so the window applies on whatever weekday
        // the test runs.
        listOf("一", "二", "三", "四", "五", "六", "日").forEach {
            tap(it)
        }
        compose.waitUntil(5_000) { has("开始时间 HH:mm") }
        // Sets a window from an hour before now to an hour after. At 14:20 it is 13:20–15:20, so
        // 14:20 is blocked and 17:20, three hours on, is not.
        compose.onNodeWithText("开始时间 HH:mm").performTextReplacement(hhmm(now.minusHours(1)))
        compose.onNodeWithText("结束时间 HH:mm").performTextReplacement(hhmm(now.plusHours(1)))
        tap("保存时间段规则")

        compose.waitUntil(5_000) { store.uiState.value.timeWindowRules.isNotEmpty() }
        assertTrue(store.isTimeWindowBlocked(app, now))
        assertFalse(store.isTimeWindowBlocked(app, now.plusHours(3)))
    }

    @Test
    fun aFocusSessionBlocksUntilItEndsAndNightProtectionBlocksInsideItsWindow() {
        val now = LocalDateTime.now()
        open("rules:focus_night")
        tap("15分钟")
        // A 15-minute session blocks the app one minute from now, until it is ended.
        compose.waitUntil(5_000) { store.isTimeWindowBlocked(app, now.plusMinutes(1)) }
        tap("结束专注")
        compose.waitUntil(5_000) { !store.isTimeWindowBlocked(app, now.plusMinutes(1)) }

        compose.onNodeWithText("开始时间").performTextReplacement(hhmm(now.minusHours(1)))
        compose.onNodeWithText("结束时间").performTextReplacement(hhmm(now.plusHours(1)))
        // The last toggleable node on the page is taken as the switch that turns night protection
        // on.
        compose.onAllNodes(isToggleable()).onLast().performScrollTo().performClick()
        tap("保存夜间保护")

        compose.waitUntil(5_000) { store.uiState.value.nightProtection.startTime == hhmm(now.minusHours(1)) }
        assertTrue(store.isTimeWindowBlocked(app, now))
        assertFalse(store.isTimeWindowBlocked(app, now.plusHours(3)))
    }

    private fun open(route: String): MainActivity {
        val main = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route),
        ).setup().also { opened += it }.get()
        // The back link shows once the routed page has been drawn.
        compose.waitUntil(5_000) { has("‹ 返回") }
        return main
    }

    private fun tap(text: String) {
        compose.waitUntil(5_000) { has(text) }
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Zero-padded, so 9:05 becomes "09:05".
     */
    private fun hhmm(t: LocalDateTime) = "%02d:%02d".format(t.hour, t.minute)
}
