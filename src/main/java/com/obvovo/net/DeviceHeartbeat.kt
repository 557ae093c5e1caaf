/*
 * Sends an authenticated device heartbeat carrying the device JSON on the IO dispatcher, and
 * reports success only as Ok(true).
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody

/** 鉴权设备心跳。 */
internal suspend fun MyTimeApi.deviceHeartbeat(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
    // Returns before any request body is built when the API is not configured.
    if (!ApiConfig.configured()) return@withContext notConfigured()
    val body = deviceJson().toString().toRequestBody(jsonMedia)
    val raw = post("/api/device/heartbeat", body, needsAuth = true, tokenOverride = token)
    // A missing error kind falls back to SERVER, and a missing message falls back to a generic
    // message.
    if (raw.ok) Result.Ok(true)
    else err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
}
