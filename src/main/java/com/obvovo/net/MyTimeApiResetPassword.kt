/*
 * Resets a password without authentication by posting the username, code and new password as JSON.
 * A successful reply becomes Ok(true) without reading its body.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MyTimeApi.resetPassword(username: String, code: String, newPassword: String): MyTimeApi.Result<Boolean> =
    withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("username", username)
            .put("code", code)
            .put("newPassword", newPassword)
            .toString()
            .toRequestBody(jsonMedia)
        val raw = post("/api/auth/password/reset", body, needsAuth = false)
        if (!raw.ok) {
            // A missing error or message falls back to SERVER and a generic message.
            return@withContext err(raw.error ?: MyTimeApi.ApiError.SERVER, raw.message ?: "请求失败")
        }
        MyTimeApi.Result.Ok(true)
    }
