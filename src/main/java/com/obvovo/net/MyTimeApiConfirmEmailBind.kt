/*
 * Confirms binding an email by posting the address and its verification code with the caller's
 * token, then converts the reply into a UserProfile through toProfile.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.Result
import com.obvovo.net.MyTimeApi.UserProfile

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MyTimeApi.confirmEmailBind(
    email: String,
    code: String,
    token: String,
): Result<UserProfile> = withContext(Dispatchers.IO) {
    post(
        "/api/auth/email/bind/confirm",
        JSONObject().put("email", email).put("code", code).toString().toRequestBody(jsonMedia),
        needsAuth = true,
        tokenOverride = token,
    ).toProfile()
}
