/*
 * Cancels a payment order by posting an empty JSON object with the given token, then converts the
 * reply into a PaymentOrder result.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.PaymentOrder
import com.obvovo.net.MyTimeApi.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MyTimeApi.cancelPayment(orderNo: String, token: String): Result<PaymentOrder> = withContext(Dispatchers.IO) {
    post("/api/payments/orders/$orderNo/cancel", JSONObject().toString().toRequestBody(jsonMedia), true, token).toPaymentOrder()
}
