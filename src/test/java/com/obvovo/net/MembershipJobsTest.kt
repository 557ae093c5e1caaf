/*
 * Exercises the membership, payment, support, update and redeem calls of MyTimeApi against the
 * server from StandInTest, then checks what AuthStore and EntitlementManager report. Each test
 * starts with signUp, which stores a fresh account's login, so AuthStore reads refer to that
 * account. ok() and err() cast a result to one case and throw if the other case comes back.
 */
package com.obvovo.net

import com.obvovo.membership.EntitlementManager
import com.obvovo.membership.FeatureKey
import com.obvovo.membership.PaymentActiveOrderPolicy
import com.obvovo.membership.effectiveProtectedPackages
import com.obvovo.update.UpdateManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class MembershipJobsTest : StandInTest() {

    @Test
    fun membershipSyncStoresFreeAndTheGateStaysClosed() = runBlocking<Unit> {
        signUp()
        AuthStore.forceRefreshMembership(context, "test")
        val snap = AuthStore.state(context).value
        assertEquals("FREE", snap.membership)

        val state = EntitlementManager.current(snap.membership, snap.vipExpireAt)
        assertFalse(EntitlementManager.canUse(state, FeatureKey.MORE_RESTRICTED_APPS))
        // a.app is kept although b.app was inserted first, so the narrowing does not follow the
        // set's insertion order.
        assertEquals(listOf("a.app"), setOf("b.app", "a.app").effectiveProtectedPackages(state).effective)
    }

    @Test
    fun aPaidOrderSyncsVipFromTheServersExpiresAt() = runBlocking<Unit> {
        val account = signUp()
        val order = MyTimeApi.createPaymentOrder(account.token, "MONTHLY", "WECHAT_QR").ok().order
        // The server settles the order by itself; the refresh below brings the paid state into
        // AuthStore before it is read.
        server.markOrderPaid(order.orderNo)
        AuthStore.forceRefreshMembership(context, "payment_paid")

        assertEquals("VIP", AuthStore.state(context).value.membership)
        assertNotNull(AuthStore.vipExpireAt())
    }

    @Test
    fun aDateOnlyExpiryCountsUntilThatDay() {
        signUp()
        // The only date given is a day with no time part; the copy below replaces it through
        // expiresAt with a past day.
        val m = MyTimeApi.Membership("VIP", "ANNUAL", null, "2999-01-01", null, "VIP", true, false, "PAYMENT", null)
        AuthStore.saveMembership(context, m)
        assertEquals("VIP", AuthStore.membership())
        AuthStore.saveMembership(context, m.copy(expiresAt = "2001-01-01"))
        // The same record with a past expiry reads FREE, so membership() checks the expiry and not
        // just the stored tier.
        assertEquals("FREE", AuthStore.membership())
    }

    @Test
    fun orderCreatedListedSubmittedCancelledAndASecondActiveOneRefused() = runBlocking<Unit> {
        val token = signUp().token
        // single fails unless exactly one available method matches; its qrImageUrl is downloaded
        // below with the account token.
        val method = MyTimeApi.paymentConfig().ok().methods.single { it.method == "WECHAT_QR" && it.available }
        val order = MyTimeApi.createQrOrder(token, "MONTHLY", method.method)!!
        assertEquals(PaymentActiveOrderPolicy.STATUS_PENDING to 300, order.status to order.amountCents)
        val png = MyTimeApi.downloadPrivateFile(token, method.qrImageUrl!!)!!
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte()), png.copyOf(2))
        assertEquals(listOf(order.orderNo), MyTimeApi.paymentOrders(token).ok().map { it.orderNo })
        // The same plan again continues the pending order.
        assertEquals(order.orderNo, MyTimeApi.createQrOrder(token, "MONTHLY", method.method)?.orderNo)

        // The submitted order stays the account's active order, which is why the annual order
        // below is refused.
        val submitted = MyTimeApi.submitPayment(token, order.orderNo).ok()
        assertEquals(PaymentActiveOrderPolicy.STATUS_WAITING_CONFIRMATION, submitted.status)
        // createPaymentOrder returns the conflict as data: blocked is set and the returned order
        // is the existing one.
        val second = MyTimeApi.createPaymentOrder(token, "ANNUAL", "WECHAT_QR").ok()
        assertTrue(second.blocked)
        assertEquals("ACTIVE_ORDER_EXISTS" to order.orderNo, second.conflictCode to second.order.orderNo)
        // createQrOrder turns the same refusal into an IllegalStateException that carries the
        // block message.
        try {
            MyTimeApi.createQrOrder(token, "ANNUAL", "WECHAT_QR")
            fail()
        } catch (e: IllegalStateException) {
            assertEquals(second.blockMessage, e.message)
        }

        // Cancel is checked both in the reply and by reading the order back; membership stays FREE
        // since the order was never paid.
        assertEquals(PaymentActiveOrderPolicy.STATUS_CANCELLED, MyTimeApi.cancelPayment(token, order.orderNo).ok().status)
        assertEquals(PaymentActiveOrderPolicy.STATUS_CANCELLED, MyTimeApi.paymentOrder(token, order.orderNo).ok().status)
        assertEquals("FREE", AuthStore.membership())
    }

    @Test
    fun supportTicketCreatedAndReadBack() = runBlocking<Unit> {
        val token = signUp().token
        val ticket = MyTimeApi.createSupportTicket(token, "MEMBERSHIP_NOT_CREDITED", "付款后会员没有到账", null).ok()
        assertEquals("会员未到账" to "待处理", ticket.categoryLabel to ticket.statusLabel)

        assertEquals(listOf(ticket.ticketNo), MyTimeApi.supportTickets(token).ok().map { it.ticketNo })
        assertEquals("付款后会员没有到账", MyTimeApi.supportTicket(token, ticket.ticketNo).ok().description)
    }

    @Test
    fun updateCheckWithNoNewerVersionAndWithOne() = runBlocking<Unit> {
        val current = UpdateManager.currentVersionCode(context)
        server.publishRelease(current, "1.0")
        // An equal version code is not newer, so check returns null.
        assertNull(UpdateManager.check(context))

        server.publishRelease(current + 1, "1.1")
        val info = UpdateManager.check(context)!!
        assertEquals(current + 1 to "1.1", info.versionCode to info.versionName)
        assertTrue(info.apkUrl.startsWith(ApiConfig.BASE_URL))
    }

    @Test
    fun redeemCodesAreRefused() = runBlocking<Unit> {
        val token = signUp().token
        // The code is refused with INVALID_INPUT, and neither the membership nor the login
        // changes.
        val r = MyTimeApi.redeem(token, "VIP-2024-FREE").err()
        assertEquals(MyTimeApi.ApiError.INVALID_INPUT, r.error)
        assertEquals("FREE", AuthStore.membership())
        assertTrue(AuthStore.isLoggedIn())
    }
}
