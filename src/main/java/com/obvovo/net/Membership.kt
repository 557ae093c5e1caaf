/*
 * Fetches the current user's membership with the given token on the IO dispatcher, and maps the
 * response through toMembership.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Membership
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GET /api/membership/me（带 token）。
 * 鉴权失败时清除本地保存的登录信息。
 */
internal suspend fun MyTimeApi.membership(token: String): Result<Membership> = withContext(Dispatchers.IO) {
    if (!ApiConfig.configured()) return@withContext notConfigured()
    val raw = get("/api/membership/me", token)
    // On AUTH_FAILED the stored login is cleared, but only if appContext is non-null; the error
    // result is still returned.
    if (raw.error == ApiError.AUTH_FAILED) appContext?.let { AuthStore.clear(it) }
    raw.toMembership()
}
