/*
 * Fetches the caller's support tickets and turns the reply's data array into a list in the
 * server's order.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import com.obvovo.net.MyTimeApi.SupportTicket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun MyTimeApi.supportTickets(token: String): Result<List<SupportTicket>> = withContext(Dispatchers.IO) {
    val rawResponse = get("/api/support/tickets", token)
    if (!rawResponse.ok) {
        // A failed response keeps its own error and message, falling back to SERVER and a generic
        // failure text.
        err(rawResponse.error ?: ApiError.SERVER, rawResponse.message ?: "请求失败")
    } else {
        runCatching {
            val dataArr = JSONObject(rawResponse.body).getJSONArray("data")
            // An empty array gives Ok with an empty list.
            val list = (0 until dataArr.length()).map { i ->
                dataArr.getJSONObject(i).toSupportTicketData()
            }
            Result.Ok(list)
        }.getOrElse {
            err(ApiError.SERVER, "服务器返回格式异常")
        }
    }
}
