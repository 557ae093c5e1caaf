/*
 * Fetches the profile with the token, clears stored login state on AUTH_FAILED when a context
 * exists, then maps the result through toProfile.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 查询用户资料（已登录）。 */
suspend fun MyTimeApi.profile(token: String): MyTimeApi.Result<MyTimeApi.UserProfile> = withContext(Dispatchers.IO) {
    val result = get("/api/profile", token)
    // 鉴权失败时清除本地登录状态。
    if (result.error == MyTimeApi.ApiError.AUTH_FAILED) {
        appContext?.let { AuthStore.clear(it) }
    }
    result.toProfile()
}
