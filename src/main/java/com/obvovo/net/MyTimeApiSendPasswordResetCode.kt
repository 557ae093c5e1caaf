/*
 * Asks the server to send a password reset code for a username, off the main thread.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.CodeDispatch
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MyTimeApi.sendPasswordResetCode(username: String): Result<CodeDispatch> = withContext(Dispatchers.IO) {
    // JSONObject escapes the username, so it reaches the server as one JSON string.
    val json = JSONObject().put("username", username).toString()
    post("/api/auth/password/forgot/send", json.toRequestBody(MyTimeApi.jsonMedia), false).toCodeDispatch()
}
