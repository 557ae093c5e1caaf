package com.obvovo.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obvovo.MainActivity
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.net.StandInTest
import com.obvovo.update.UpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AboutPagesTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aboutFromMineSaysLatestThenOffersANewerReleaseAndLeadsToWalkthroughAndSupport() {
        AuthStore.clear(context)
        signUp()
        val current = UpdateManager.currentVersionCode(context)
        // A release carrying the installed version code makes the check report that the app is
        // already up to date.
        server.publishRelease(current, "1.0")
        val mine = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "mine"),
        ).setup()
        compose.onNodeWithText("关于 MyTime").performScrollTo().performClick()
        // The click only records an intent. It is taken from the shadow, the mine activity is torn
        // down, and AboutActivity is built from the captured intent.
        val about = shadowOf(mine.get()).nextStartedActivity
        assertEquals(AboutActivity::class.java.name, about.component?.className)
        mine.pause().stop().destroy()
        val activity = Robolectric.buildActivity(AboutActivity::class.java, about).setup().get()

        compose.onNodeWithText("版本与更新").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("已是最新版本", substring = true) }
        // One version code higher counts as newer, so the second check offers 1.1; 稍后更新 then
        // dismisses the offer.
        server.publishRelease(current + 1, "1.1")
        compose.onNodeWithText("版本与更新").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("发现新版本 1.1") }
        compose.onNodeWithText("稍后更新").performClick()
        compose.waitUntil(5_000) { !has("发现新版本 1.1") }

        compose.onNodeWithText("1 分钟了解 MyTime").performScrollTo().performClick()
        // Each link's click is read from the About activity's shadow, one started intent at a
        // time.
        assertEquals(WalkthroughActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        compose.onNodeWithText("帮助与反馈").performScrollTo().performClick()
        assertEquals(SupportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aTooShortTicketIsRefusedByTheClientAndAValidOneIsListed() {
        val token = signUp().token
        // The intent opens the form in the PAYMENT_ISSUE category, which the list later shows as
        // 支付问题.
        Robolectric.buildActivity(SupportActivity::class.java, SupportActivity.intent(context, null, "PAYMENT_ISSUE")).setup()

        // Two characters fall below the 4 character minimum, so the client refuses the ticket and
        // the server lists none.
        compose.onNodeWithText("问题说明").performScrollTo().performTextInput("太短")
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitUntil(5_000) { has("问题说明至少 4 个字") }
        assertTrue(runBlocking { MyTimeApi.supportTickets(token).ok() }.isEmpty())

        compose.onNodeWithText("问题说明").performTextReplacement("付款后会员没有到账")
        compose.onNodeWithText("提交").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("支付问题 · 待处理") }
        compose.onNodeWithText("支付问题 · 待处理").performScrollTo().performClick()
        // Opening the listed ticket shows its detail with a ticket number that starts with TK.
        compose.waitUntil(10_000) { has("工单 TK", substring = true) }
    }

    @Test
    fun theWalkthroughMovesThroughItsEightPagesToStart() {
        val activity = Robolectric.buildActivity(WalkthroughActivity::class.java).setup().get()
        // Seven 下一页 taps move from the first page to the eighth and last.
        repeat(7) { compose.onNodeWithText("下一页").performClick() }
        compose.waitUntil(5_000) { has("规则是你自己定的") }
        compose.onNodeWithText("开始使用").performClick()
        // 开始使用 finishes the walkthrough activity.
        assertTrue(activity.isFinishing)
    }

    /**
     * Matches the exact text unless substring is set.
     */
    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}
