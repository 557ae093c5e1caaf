/*
 * Registers a new account without authentication, builds the body with authBody and converts the
 * reply through toAuth. It returns early when the service is unconfigured.
 */
package com.obvovo.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MyTimeApi.register(username: String, password: String): MyTimeApi.Result<MyTimeApi.AuthData> =
    withContext(Dispatchers.IO) {
        if (!ApiConfig.configured()) return@withContext notConfigured()
        val body = authBody(username, password)
        post("/api/auth/register", body, needsAuth = false).toAuth()
    }
