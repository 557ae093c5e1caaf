/*
 * Fetches the signed-in user's payment orders with the token, and turns each element of the data
 * array into a PaymentOrder through toPaymentOrderData.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 当前登录用户的支付订单列表。 */
suspend fun MyTimeApi.paymentOrders(token: String): MyTimeApi.Result<List<MyTimeApi.PaymentOrder>> =
    withContext(Dispatchers.IO) {
        val raw = get("/api/payments/orders", token)
        if (!raw.ok) return@withContext err(raw.error ?: MyTimeApi.ApiError.SERVER, raw.message ?: "请求失败")
        runCatching {
            val arr = JSONObject(raw.body).getJSONArray("data")
            MyTimeApi.Result.Ok((0 until arr.length()).map { arr.getJSONObject(it).toPaymentOrderData() })
        }.getOrElse {
            // One malformed element fails the whole list with a SERVER format error.
            err(MyTimeApi.ApiError.SERVER, "服务器返回格式异常")
        }
    }
