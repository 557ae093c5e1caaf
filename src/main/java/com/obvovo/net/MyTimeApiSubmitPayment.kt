/*
 * Tells the server that payment for an order was submitted and parses the reply as that payment
 * order.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.PaymentOrder
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MyTimeApi.submitPayment(orderNo: String, token: String): Result<PaymentOrder> = withContext(Dispatchers.IO) {
    // The body is always an empty object, "{}"; only the order number in the path says which order
    // is meant.
    val json = JSONObject().toString()
    post("/api/payments/orders/$orderNo/payment-submitted", json.toRequestBody(MyTimeApi.jsonMedia), true, token).toPaymentOrder()
}
