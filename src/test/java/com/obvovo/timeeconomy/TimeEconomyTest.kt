/*
 * Checks the time wallet against an in-memory ledger store. It covers grants and spends and the
 * ledger lines they leave, the daily cap on grants, and the once-only reward for an earn
 * completion. It also covers how SpendSessionManager turns measured protected-app time into a
 * charged spend. The wallet clock is pinned at 1 000 ms, so entry timestamps do not depend on the
 * real clock.
 */
package com.obvovo.timeeconomy

import com.obvovo.earn.EarnActivityType
import com.obvovo.earn.EarnManager
import com.obvovo.earn.EarnProgress
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TimeEconomyTest {
    private val store = InMemoryWalletLedgerStore()
    private val economy = TimeEconomyManager(store = store, nowMillis = { 1_000L })

    @Test
    fun walletGrantsSpendsAndKeepsItsBalance() {
        assertTrue(economy.grantReward(600, referenceId = "focus"))
        val settlement = economy.recordEntertainmentSpend(200, referenceId = "video")

        // Granting 600 and spending 200 leaves 400 available; before the spend the wallet held 600
        // with nothing spent.
        assertEquals(TimeWallet(400, 600, 200), economy.currentWallet())
        assertEquals(TimeWallet(600, 600, 0), settlement.before)
        assertEquals(listOf(WalletEntryType.EARN, WalletEntryType.SPEND), economy.ledgerEntries().map { it.type })
        // balanceAfter on each line is the running balance: 600 after the grant, 400 after the
        // spend.
        assertEquals(listOf(600L, 400L), economy.ledgerEntries().map { it.balanceAfter })
        assertTrue(economy.accountingInvariantHolds())
    }

    @Test
    fun dailyLimitCapsGrantsAndSpendStopsAtZero() {
        economy.grantReward(1_700)
        // The store's limit is 1800 s, so only 100 s of the next 300 fit.
        assertTrue(economy.grantReward(300))
        assertEquals(1_800L, economy.currentWallet().availableSeconds)

        // Asking for 2 000 s against 1 800 s available charges only 1 800 and leaves 0, while
        // requestedSeconds keeps the amount asked for.
        val spend = economy.recordEntertainmentSpend(2_000)
        assertEquals(2_000L, spend.requestedSeconds)
        assertEquals(1_800L, spend.chargedSeconds)
        assertEquals(0L, spend.after.availableSeconds)

        val schedule = DailyTimeRule(DailyRuleType.WEEKDAY_SCHEDULE, 30, 20, 500)
        // 2025-03-03 is a Monday and 2025-03-08 a Saturday; the test expects 20 and 180 minutes
        // for them from the same rule.
        assertEquals(20, schedule.limitMinutes(LocalDate.of(2025, 3, 3)))
        assertEquals(180, schedule.limitMinutes(LocalDate.of(2025, 3, 8)))
        // A daily limit of zero minutes still yields 5.
        assertEquals(5, DailyTimeRule(dailyLimitMinutes = 0).limitMinutes(LocalDate.of(2025, 3, 8)))
        // The rollover is expected to carry 900 s over unchanged.
        assertEquals(900L, WalletRolloverPolicy.availableSecondsAtRollover(900L))
    }

    @Test
    fun rewardForOneCompletionIsGrantedOnce() {
        val earn = EarnManager(economy, store)
        val progress = EarnProgress(EarnActivityType.FOCUS, 1_500, completed = true, rewardSeconds = 300, taskId = "focus-25", completionId = "c1")

        assertTrue(earn.recordCompletion(progress))
        // Repeating the same completionId grants nothing. A new id whose progress is not completed
        // is refused too, so the wallet gains 300 exactly once.
        assertFalse(earn.recordCompletion(progress))
        assertFalse(earn.recordCompletion(progress.copy(completionId = "c2", completed = false)))
        assertEquals(300L, economy.currentWallet().availableSeconds)
    }

    @Test
    fun spendSessionIsBilledIntoTheLedgerWithItsMetadata() {
        economy.grantReward(60)
        var elapsed = 10_000L
        // The session clock reads elapsed, so the test advances time by hand; the wall clock runs
        // 5 000 000 ms ahead of it.
        val clock = object : ElapsedRealtimeClock() { override fun now() = elapsed }
        val settled = mutableListOf<WalletSettlement>()
        // The callback books each settled session as an entertainment spend and keeps the
        // settlement for the asserts.
        val spend = SpendSessionManager(clock, { 5_000_000L + elapsed }) { s ->
            settled += economy.recordEntertainmentSpend(
                s.settledSeconds,
                source = "SpendSessionManager",
                referenceId = "spend:${s.sessionId}:${s.packageName}",
                metadata = SessionMetadata(s.startedAtWallClock!!, s.endedAtWallClock!!, s.settledSeconds, s.settledAtWallClock!!, packageName = s.packageName, timeRangeConfidence = s.timeRangeConfidence),
            )
        }

        spend.enterProtected("app.video", interactive = true)
        elapsed += 90_500
        // Re-entering the same package while interactive does not split the session; in the end
        // only one settlement exists.
        spend.enterProtected("app.video", interactive = true)
        spend.enterProtected("app.video", interactive = false)
        // A sub-second visit commits nothing.
        spend.enterProtected("app.game", interactive = true)
        elapsed += 800
        spend.settleIfActive()

        assertEquals(1, settled.size)
        // 90 500 ms settles as 90 whole seconds, but the wallet holds only 60, so 60 is charged.
        assertEquals(90L, settled[0].requestedSeconds)
        assertEquals(60L, settled[0].chargedSeconds)
        val entry = economy.ledgerEntries().last()
        // The first session gets id 1, and the reference joins the id and the package name.
        assertEquals("spend:1:app.video", entry.referenceId)
        assertEquals("app.video", entry.metadata?.packageName)
        // The ledger line carries 60 here, matching the charge rather than the 90 seconds settled.
        assertEquals(60L, entry.metadata?.measuredUsageSeconds)
        assertFalse(spend.currentState().sessionActive)
        // After settleIfActive there is neither an active session nor an active protected package.
        assertNull(spend.currentState().activeProtectedPackage)
    }
}
