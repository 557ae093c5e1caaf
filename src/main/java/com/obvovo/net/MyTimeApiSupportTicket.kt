/*
 * Fetches one support ticket by its number with the caller's token on the IO dispatcher,
 * converting the reply with toSupportTicket.
 */
package com.obvovo.net

import com.obvovo.net.MyTimeApi.Result
import com.obvovo.net.MyTimeApi.SupportTicket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MyTimeApi.supportTicket(ticketNo: String, token: String): Result<SupportTicket> = withContext(Dispatchers.IO) {
    get("/api/support/tickets/$ticketNo", token).toSupportTicket()
}
