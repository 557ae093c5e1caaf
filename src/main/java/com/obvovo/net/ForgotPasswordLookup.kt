/*
 * Looks up by username, without auth, whether an account has an email bound, and turns the
 * response's "data" object into a RecoveryLookup.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.RecoveryLookup
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 忘记密码查询：按用户名查询账号的邮箱绑定情况，不需要密码。 */
internal suspend fun MyTimeApi.forgotPasswordLookup(username: String): Result<RecoveryLookup> = withContext(Dispatchers.IO) {
    // JSONObject escapes the username, so quotes or backslashes in it cannot break the body.
    val body = JSONObject().put("username", username).toString().toRequestBody(jsonMedia)
    val raw = post("/api/auth/password/forgot", body, needsAuth = false)
    if (!raw.ok) return@withContext err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
    runCatching {
        // A missing "data" object throws and is reported as a SERVER format error.
        val d = JSONObject(raw.body).getJSONObject("data")
        // optString returns "" for an absent key and may return the text "null" for a JSON null,
        // so both are filtered to a null maskedEmail below.
        val emailRaw = d.optString("maskedEmail")
        Result.Ok(
            RecoveryLookup(
                bound = d.optBoolean("bound", false),
                maskedEmail = emailRaw.takeIf { it.isNotBlank() && it != "null" },
                emailConfigured = d.optBoolean("emailConfigured", false)
            )
        )
    }.getOrElse { err(ApiError.SERVER, "服务器返回格式异常") }
}
