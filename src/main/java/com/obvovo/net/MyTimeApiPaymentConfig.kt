/*
 * Fetches the public payment configuration on the IO dispatcher without a token, and maps the JSON
 * data object into a PaymentConfig holding the mode and one PaymentMethod per entry of the methods
 * array.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 查询公开的支付配置。 */
suspend fun MyTimeApi.paymentConfig(): MyTimeApi.Result<MyTimeApi.PaymentConfig> = withContext(Dispatchers.IO) {
    if (!ApiConfig.configured()) return@withContext notConfigured()
    val raw = getPublic("/api/payments/config")
    // A failed request keeps its own error and message, falling back to SERVER and a generic
    // message when either is null.
    if (!raw.ok) return@withContext err(raw.error ?: MyTimeApi.ApiError.SERVER, raw.message ?: "请求失败")
    runCatching {
        val data = JSONObject(raw.body).getJSONObject("data")
        val methodsArr = data.getJSONArray("methods")
        MyTimeApi.Result.Ok(
            MyTimeApi.PaymentConfig(
                mode = data.getString("mode"),
                methods = (0 until methodsArr.length()).map { i ->
                    val m = methodsArr.getJSONObject(i)
                    val method = m.getString("method")
                    // optBoolean yields false when available is absent, so a missing flag means
                    // the method is unavailable.
                    val available = m.optBoolean("available")
                    // 空白或字面量 "null" 视为没有二维码
                    val qr = m.optString("qrImageUrl").let { if (it.isBlank() || it == "null") null else it }
                    MyTimeApi.PaymentMethod(
                        method = method,
                        available = available,
                        qrImageUrl = qr,
                    )
                },
            ),
        )
    }.getOrElse {
        // Any parse failure, such as a missing data, methods, mode or method key, becomes a SERVER
        // format error.
        err(MyTimeApi.ApiError.SERVER, "服务器返回格式异常")
    }
}
