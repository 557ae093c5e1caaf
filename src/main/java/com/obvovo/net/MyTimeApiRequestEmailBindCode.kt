/*
 * Requests an email-binding code by posting the email as JSON, sends the given token as an
 * override, and converts the reply through toCodeDispatch.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 请求邮箱绑定验证码（已登录）。 */
suspend fun MyTimeApi.requestEmailBindCode(email: String, token: String): MyTimeApi.Result<MyTimeApi.CodeDispatch> =
    withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).toString().toRequestBody(jsonMedia)
        post("/api/auth/email/bind/request", body, needsAuth = true, tokenOverride = token).toCodeDispatch()
    }
