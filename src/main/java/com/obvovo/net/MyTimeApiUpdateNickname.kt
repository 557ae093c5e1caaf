/*
 * Sets or clears the user's nickname and returns the updated profile parsed from the reply.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.Result
import com.obvovo.net.MyTimeApi.UserProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun MyTimeApi.updateNickname(nickname: String?, token: String): Result<UserProfile> = withContext(Dispatchers.IO) {
    val json = JSONObject().apply {
        // A null nickname is sent as an explicit JSON null, since put with a Kotlin null would
        // drop the key.
        put("nickname", nickname ?: JSONObject.NULL)
    }.toString()
    post("/api/profile", json.toRequestBody(MyTimeApi.jsonMedia), true, token).toProfile()
}
