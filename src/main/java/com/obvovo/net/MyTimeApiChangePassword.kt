/*
 * Changes the password with an authorized post carrying both the current and new password,
 * returning Ok(true) once the server accepts it.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MyTimeApi.changePassword(
    currentPassword: String,
    newPassword: String,
    token: String,
): Result<Boolean> = withContext(Dispatchers.IO) {
    val response = post(
        "/api/auth/change-password",
        JSONObject()
            .put("currentPassword", currentPassword)
            .put("newPassword", newPassword)
            .toString()
            .toRequestBody(jsonMedia),
        needsAuth = true,
        tokenOverride = token,
    )
    // An AUTH_FAILED reply clears the stored credentials before the error is returned, but only
    // when appContext is set.
    if (response.error == ApiError.AUTH_FAILED) {
        appContext?.let { AuthStore.clear(it) }
    }
    if (!response.ok) return@withContext err(response.error ?: ApiError.SERVER, response.message ?: "请求失败")
    Result.Ok(true)
}
