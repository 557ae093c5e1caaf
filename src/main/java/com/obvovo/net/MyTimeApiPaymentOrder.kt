package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 按订单号查询单笔支付订单。 */
suspend fun MyTimeApi.paymentOrder(orderNo: String, token: String): MyTimeApi.Result<MyTimeApi.PaymentOrder> =
    withContext(Dispatchers.IO) {
        // Error mapping and body parsing are left to toPaymentOrder.
        get("/api/payments/orders/$orderNo", token).toPaymentOrder()
    }
