/*
 * Asks the server to end the given token's session with an authenticated POST, and reports success
 * only as Ok(true).
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 退出登录：通知服务器退出当前 token。 */
internal suspend fun MyTimeApi.logout(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
    if (!ApiConfig.configured()) return@withContext notConfigured()
    // Sends an empty JSON object "{}" rather than an empty body.
    val body = JSONObject().toString().toRequestBody(jsonMedia)
    val raw = post("/api/auth/logout", body, needsAuth = true, tokenOverride = token)
    // A failure defaults to a SERVER error with a generic message when the response gives none.
    if (raw.ok) Result.Ok(true)
    else err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
}
