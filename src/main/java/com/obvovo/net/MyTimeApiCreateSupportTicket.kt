/*
 * Files a support ticket with a category, a description and an optional order number, posted with
 * the caller's token and converted into a SupportTicket.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.ApiError
import com.obvovo.net.MyTimeApi.Result
import com.obvovo.net.MyTimeApi.SupportTicket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun MyTimeApi.createSupportTicket(
    category: String,
    description: String,
    orderNo: String?,
    token: String,
): Result<SupportTicket> = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("category", category)
        .put("description", description)
    // A null, empty or whitespace-only order number leaves the key out of the body.
    if (!orderNo.isNullOrBlank()) body.put("orderNo", orderNo)
    val response = post("/api/support/tickets", body.toString().toRequestBody(jsonMedia), needsAuth = true, tokenOverride = token)
    // An AUTH_FAILED reply clears stored credentials when appContext is set, before the response
    // is converted.
    if (response.error == ApiError.AUTH_FAILED) appContext?.let { AuthStore.clear(it) }
    response.toSupportTicket()
}
