/*
 * Exchanges a username and password for AuthData through an unauthenticated POST on the IO
 * dispatcher, with toAuth doing the parsing.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.AuthData
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 登录：用户名密码换取鉴权数据。 */
internal suspend fun MyTimeApi.login(username: String, password: String): Result<AuthData> = withContext(Dispatchers.IO) {
    // Makes no request at all when the API is not configured.
    if (!ApiConfig.configured()) return@withContext notConfigured()
    val body = authBody(username, password)
    post("/api/auth/login", body, needsAuth = false).toAuth()
}
