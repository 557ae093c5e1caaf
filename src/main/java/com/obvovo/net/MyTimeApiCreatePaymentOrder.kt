/*
 * Creates a payment order for a plan and payment method through a post that carries the given
 * token, then maps the reply with toPaymentOrderOutcome, so callers get a PaymentOrderOutcome
 * rather than a plain PaymentOrder.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.PaymentOrderOutcome
import com.obvovo.net.MyTimeApi.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MyTimeApi.createPaymentOrder(plan: String, paymentMethod: String, token: String): Result<PaymentOrderOutcome> =
    withContext(Dispatchers.IO) {
        post(
            "/api/payments/orders",
            JSONObject().put("plan", plan).put("paymentMethod", paymentMethod).toString().toRequestBody(jsonMedia),
            true,
            token,
        ).toPaymentOrderOutcome()
    }
