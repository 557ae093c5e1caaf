/*
 * Posts a redeem code as a JSON body with the given token, and converts the reply into a
 * Membership through toMembership after handling an auth failure.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 兑换码入账（已登录）。 */
suspend fun MyTimeApi.redeem(code: String, token: String): MyTimeApi.Result<MyTimeApi.Membership> =
    withContext(Dispatchers.IO) {
        // 服务未配置时提前返回，避免无意义请求。
        if (!ApiConfig.configured()) return@withContext notConfigured()
        // The body carries a single code field.
        val body = JSONObject().put("code", code).toString().toRequestBody(jsonMedia)
        val result = post("/api/redeem", body, needsAuth = true, tokenOverride = token)
        // 鉴权失败时清除本地登录状态。
        if (result.error == MyTimeApi.ApiError.AUTH_FAILED) {
            // When appContext is null, nothing is cleared, and the result is still converted.
            appContext?.let { AuthStore.clear(it) }
        }
        result.toMembership()
    }
