/*
 * Asks the server whether a newer app build exists for the given version code. It builds and runs
 * its own GET request on client, so HTTP errors are described by describeError and any thrown
 * exception becomes a NETWORK error.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import com.obvovo.net.MyTimeApi.UpdateInfo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONObject

suspend fun MyTimeApi.checkUpdate(currentVersionCode: Int): Result<UpdateInfo?> = withContext(Dispatchers.IO) {
    if (!ApiConfig.configured()) return@withContext notConfigured()
    val url = "${ApiConfig.url("/api/app/checkUpdate")}?versionCode=$currentVersionCode"
    val request = Request.Builder().url(url).get().build()
    runCatching<Result<UpdateInfo?>> {
        client.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val (code, message) = describeError(response.code, bodyText, "/api/app/checkUpdate")
                return@use err(code, message)
            }
            val obj = JSONObject(bodyText)
            // An absent hasUpdate counts as false and yields Ok(null), meaning no update.
            if (!obj.optBoolean("hasUpdate", false)) {
                Result.Ok(null)
            } else {
                // versionCode, versionName and apkUrl are required and throw if absent, which the
                // getOrElse below reports as NETWORK; the other fields default to 0, false or
                // empty.
                Result.Ok(
                    UpdateInfo(
                        versionCode = obj.getInt("versionCode"),
                        versionName = obj.getString("versionName"),
                        minSupportedVersionCode = obj.optInt("minSupportedVersionCode", 0),
                        forceUpdate = obj.optBoolean("forceUpdate", false),
                        apkUrl = obj.getString("apkUrl"),
                        releaseNotes = obj.optString("releaseNotes", ""),
                    ),
                )
            }
        }
    }.getOrElse {
        err(ApiError.NETWORK, networkMessage(it))
    }
}
