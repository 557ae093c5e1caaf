/*
 * Checks whether an account exists for a user ID by calling a public endpoint on the IO dispatcher
 * and turning the reply into an AccountStatus result.
 */
package com.obvovo.net

import java.net.URLEncoder

import com.obvovo.net.MyTimeApi.AccountStatus
import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun MyTimeApi.accountStatus(userId: String): Result<AccountStatus> = withContext(Dispatchers.IO) {
    if (!ApiConfig.configured()) return@withContext notConfigured()
    // The user ID is URL-encoded so characters such as & or spaces cannot break the query string.
    val response = getPublic("/api/auth/account-status?userId=${URLEncoder.encode(userId, "UTF-8")}")
    if (!response.ok) return@withContext err(response.error ?: ApiError.SERVER, response.message ?: "请求失败")
    runCatching {
        val status = JSONObject(response.body).getJSONObject("data").getString("status")
        // Only the exact string "ACCOUNT_NOT_FOUND" means not found; any other status counts as
        // existing, while missing fields or bad JSON fall to the SERVER error below.
        Result.Ok(
            when (status) {
                "ACCOUNT_NOT_FOUND" -> AccountStatus.ACCOUNT_NOT_FOUND
                else -> AccountStatus.ACCOUNT_EXISTS
            },
        )
    }.getOrElse { err(ApiError.SERVER, "服务器返回格式异常") }
}
