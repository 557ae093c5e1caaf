/*
 * Asks a public endpoint whether the server has email configured, on the IO dispatcher.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 公开接口：服务器是否已配置邮箱。 */
internal suspend fun MyTimeApi.emailConfigured(): Result<Boolean> = withContext(Dispatchers.IO) {
    val raw = getPublic("/api/auth/email-config")
    // Request failures keep the reported error kind, which defaults to SERVER.
    if (!raw.ok) return@withContext err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
    runCatching {
        // A missing "configured" field reads as false; a missing "data" object or a non-JSON body
        // throws and becomes a SERVER format error.
        Result.Ok(JSONObject(raw.body).getJSONObject("data").optBoolean("configured", false))
    }.getOrElse { err(ApiError.SERVER, "服务器返回格式异常") }
}
