/*
 * Drives VipActivity on a newly signed-up free account. A monthly order is created, shows the
 * WeChat code, waits after payment is reported, and blocks an order for another plan. The account
 * turns VIP only once the server marks the order paid and the page refreshes. A redeem code is
 * refused with the server's message, and the account stays FREE.
 */
package com.obvovo.ui

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obvovo.membership.PaymentActiveOrderPolicy
import com.obvovo.membership.PaymentPlanCatalog
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.net.StandInTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric

class VipPagesTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun aMonthlyOrderWaitsForConfirmationUntilTheServerMarksItPaidAndASecondOneIsRefused() {
        val token = signUp().token
        Robolectric.buildActivity(VipActivity::class.java).setup()
        compose.waitUntil(10_000) { has("FREE用户") }
        // Substring match, since the member label carries more text than this.
        assertFalse(has("时间会员", substring = true))

        compose.onNodeWithText("按月使用，随时可停").performScrollTo().performClick()
        confirmPurchase("订单已创建，请使用微信扫码并完成支付。")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("微信收款码")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("我已付款").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("已提交付款，等待人工确认到账。") }
        // Reporting payment alone leaves the account FREE.
        assertEquals("FREE", AuthStore.membership())

        compose.onNodeWithText("长期使用更划算").performScrollTo().performClick()
        confirmPurchase(PaymentPlanCatalog.otherPlanBlockedNotice)
        val orders = runBlocking { MyTimeApi.paymentOrders(token).ok() }
        // The refused plan left no order; the only one is the monthly order, still waiting.
        assertEquals(listOf("MONTHLY" to PaymentActiveOrderPolicy.STATUS_WAITING_CONFIRMATION), orders.map { it.plan to it.status })

        server.markOrderPaid(orders.single().orderNo)
        compose.onNodeWithText("刷新订单状态").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("时间会员", substring = true) }
        assertEquals("VIP", AuthStore.membership())
    }

    @Test
    fun aRedeemCodeIsRefusedWithTheServersMessage() {
        signUp()
        Robolectric.buildActivity(VipActivity::class.java).setup()
        compose.onNodeWithText("输入兑换码").performScrollTo().performTextInput("VIP-2024-FREE")
        compose.onNodeWithText("兑换").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("兑换码无效或已被使用") }
        assertEquals("FREE", AuthStore.membership())
    }

    // The payment config loads as the page opens; a tap before it arrives says the QR code is not
    // set up, so the tap is repeated until the expected answer shows.
    private fun confirmPurchase(expected: String) {
        // At most 20 taps. Each tap waits up to 10 seconds for either answer, and waitUntil fails
        // the test if neither shows. A not-configured answer waits 200 ms and taps again, and a
        // 20th such answer ends in the AssertionError below.
        for (attempt in 1..20) {
            compose.onNodeWithText("确认购买").performScrollTo().performClick()
            compose.waitUntil(10_000) { has(expected) || has("微信收款码尚未配置") }
            if (has(expected)) return
            Thread.sleep(200)
        }
        throw AssertionError("no answer: $expected")
    }

    private fun has(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}
