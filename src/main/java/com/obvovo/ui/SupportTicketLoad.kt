/*
 * Fetches the ticket matching current's ticket number, then stores it in detail or puts readable
 * error text in message.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState

import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.MyTimeApi

internal suspend fun loadSupportTicket(
  token: String,
  current: MyTimeApi.SupportTicket,
  detail: MutableState<MyTimeApi.SupportTicket?>,
  message: MutableState<String>,
) {
  // Each call updates only one of the two states; the other keeps its old value.
  when (val result = MyTimeApi.supportTicket(token, current.ticketNo)) {
    is MyTimeApi.Result.Ok -> detail.value = result.data
    is MyTimeApi.Result.Err -> message.value = ApiErrorCopy.text(result)
  }
}
