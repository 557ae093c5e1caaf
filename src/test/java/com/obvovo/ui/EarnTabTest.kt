/*
 * Exercises the earn tab inside MainActivity: starting the focus task and letting Robolectric's
 * system clock run it to its target. It also abandons the task and resumes it after the activity
 * is recreated. The running session and the ledger both live in the store from
 * ProductionWalletStoreProvider, so grants are checked by counting EARN entries and reading
 * balances there, not only on screen. Each test starts logged in with no running earn session
 * saved.
 */
package com.obvovo.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvovo.MainActivity
import com.obvovo.activity.ActivityFact
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityType
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.AuthStore
import com.obvovo.net.StandInTest
import com.obvovo.timeeconomy.WalletEntryType
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowSystemClock

/** The 赚时间 tab in the real shell, logged in against the stand-in. */
class EarnTabTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use asks the provider again instead of holding one store.
     */
    private val store get() = ProductionWalletStoreProvider.get(context)
    /**
     * The focus task whose duration and reward the first test relies on.
     */
    private val focus = earnTasks().first { it.id == "focus-25" }

    @Before
    fun loggedIn() {
        AuthStore.clear(context)
        signUp()
        // Clears any session left by an earlier test so the tab does not offer to resume it.
        store.saveRunningEarnSession(null)
    }

    private fun openEarn() = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "earn"),
    ).setup()

    private fun startFocus() {
        // 听力 and 阅读 come first; the timed tasks follow in list order.
        compose.onAllNodesWithText("开始")[2].performScrollTo().performClick()
        // A start counts only once the session has been saved.
        compose.waitUntil(5_000) { store.loadRunningEarnSession() != null }
    }

    /**
     * Counts EARN lines, so one grant raises the count by exactly one.
     */
    private fun earnEntries() = store.entries().count { it.type == WalletEntryType.EARN }

    @Test
    fun focusRunToItsTargetGrantsTheRewardOnceWithOneLedgerLine() {
        val balance = store.loadWallet().availableSeconds
        val grants = earnEntries()
        openEarn()
        startFocus()

        // Half a minute (a debug build's whole session) pays nothing yet.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        // Waits until the saved session has counted the 30 s before asserting that no grant
        // happened.
        compose.waitUntil(5_000) { (store.loadRunningEarnSession()?.activeSeconds ?: 0L) >= 30L }
        assertEquals(grants, earnEntries())

        // The rest of the task's duration brings active time up to its target, which triggers the
        // grant.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(focus.durationSeconds - 30))
        compose.waitUntil(10_000) { earnEntries() > grants }
        compose.waitForIdle()

        assertEquals(balance + focus.rewardSeconds, store.loadWallet().availableSeconds)
        assertEquals(grants + 1, earnEntries())
        // Completing the task also clears the saved session.
        assertNull(store.loadRunningEarnSession())
        compose.onNodeWithText("已完成专注").assertExists()
    }

    @Test
    fun aReadingRecordedWhileTheReaderWasOverTheTabShowsOnReturn() {
        val earn = openEarn()
        // The fact is recorded while the tab is paused, so it can only appear if the tab reloads
        // on resume.
        earn.pause()
        ActivityFactsStore.record(context, ActivityFact(ActivityType.READING, "book.txt", 40, System.currentTimeMillis()))
        earn.resume()
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("book.txt")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun abandoningAfterConfirmationGrantsNothingAndClearsTheSession() {
        val balance = store.loadWallet().availableSeconds
        val grants = earnEntries()
        openEarn()
        startFocus()

        compose.onNodeWithText("放弃本次").performClick()
        // 放弃本次 only asks; 放弃 in the confirmation carries out the abandon.
        compose.onNodeWithText("放弃").performClick()
        compose.waitForIdle()

        assertNull(store.loadRunningEarnSession())
        assertEquals(balance, store.loadWallet().availableSeconds)
        assertEquals(grants, earnEntries())
    }

    @Test
    fun aRunningSessionComesBackAfterAnActivityRestartAndAbandoningItLeavesNothingOfIt() {
        val first = openEarn()
        startFocus()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        compose.waitUntil(5_000) { (store.loadRunningEarnSession()?.activeSeconds ?: 0L) >= 10L }
        // The first activity is destroyed, leaving only the saved session behind.
        first.pause().stop().destroy()

        openEarn()
        // The new tab offers to continue, and 继续 keeps the 10 s already counted.
        compose.onNodeWithText("继续专注").assertExists()
        compose.onNodeWithText("继续").performClick()
        compose.waitForIdle()
        assertTrue(store.loadRunningEarnSession()!!.activeSeconds >= 10L)

        compose.onNodeWithText("放弃本次").performClick()
        compose.onNodeWithText("放弃").performClick()
        compose.waitForIdle()
        assertNull(store.loadRunningEarnSession())
        // After abandoning, the resume prompt is gone and a fresh focus run can start.
        compose.onNodeWithText("继续专注").assertDoesNotExist()
        startFocus()
        compose.onNodeWithText("放弃本次").assertExists()
    }
}
