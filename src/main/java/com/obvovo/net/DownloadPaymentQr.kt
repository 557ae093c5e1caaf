/*
 * Fetches payment QR image bytes with a plain GET on the IO dispatcher, and maps each kind of
 * failure to an ApiError.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** 下载收款码图片（绝对 URL 或根路径，根路径自动拼基址）。 */
internal suspend fun MyTimeApi.downloadPaymentQr(path: String): Result<ByteArray> = withContext(Dispatchers.IO) {
    // Any path starting with "http" (including "https") is used unchanged; anything else, such as
    // "/qr.png", is passed through ApiConfig.url.
    val url = if (path.startsWith("http")) path else ApiConfig.url(path)
    val request = Request.Builder().url(url).get().build()
    runCatching {
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext err(ApiError.SERVER, "收款码暂时无法获取")
            // A null body throws, so it ends up as a NETWORK error just like an I/O exception.
            Result.Ok(resp.body?.bytes() ?: throw IllegalStateException("empty image"))
        }
    }.getOrElse { err(ApiError.NETWORK, "收款码加载失败，请稍后重试") }
}
