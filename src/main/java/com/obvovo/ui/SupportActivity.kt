/*
 * Shows a support form and the account's ticket list. SupportActivity reads an optional order
 * number and category from its intent, applies the stored theme and composes SupportScreen.
 * SupportScreen keeps its form, list and dialog state in remembered mutable states. On first
 * composition it loads the tickets when a token exists, and it sends a new ticket through
 * MyTimeApi.createSupportTicket, reloading the list on success. One message state holds login,
 * validation, load and submit errors, and the last write wins. Tapping a ticket opens a dialog
 * filled from the list entry, and loadSupportTicket is launched with the same detail and message
 * states.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.membership.SupportTicketCatalog
import com.obvovo.net.ApiErrorCopy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import kotlinx.coroutines.launch

/** Hosts SupportScreen: a new ticket and the account's tickets. */
class SupportActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContent, so the first composition already reads it.
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        // Either extra may be null, and a null category gives the general list with its first
        // entry selected.
        val orderNo = intent.getStringExtra(EXTRA_ORDER_NO)
        val category = intent.getStringExtra(EXTRA_CATEGORY)
        setContent { MaterialTheme { SupportScreen(orderNo, category, onBack = ::finish) } }
    }

    /**
     * The extra keys are private, so intent() is the only shown way to fill them.
     */
    companion object {
        private const val EXTRA_ORDER_NO = "order_no"
        private const val EXTRA_CATEGORY = "category"

        /** Opens the ticket form linked to an order (or none) with a category chosen. */
        fun intent(context: Context, orderNo: String?, category: String): Intent =
            Intent(context, SupportActivity::class.java)
                .putExtra(EXTRA_ORDER_NO, orderNo)
                .putExtra(EXTRA_CATEGORY, category)
    }
}

/**
 * Opened from the payment part with a payment category, it offers the payment categories;
 * otherwise the general ones.
 */
@Composable
fun SupportScreen(orderNo: String?, category: String?, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Any category that matches a payment key selects the payment list. A null or unknown category
    // selects the general list.
    val entry = if (SupportTicketCatalog.paymentCategories.any { it.key == category }) {
        SupportTicketCatalog.Entry.PAYMENT
    } else {
        SupportTicketCatalog.Entry.GENERAL
    }
    val categories = SupportTicketCatalog.categoriesFor(entry)
    // Starts on the incoming category when the chosen list has it, else on the list's first entry,
    // which requires categoriesFor to return a non-empty list. Without keys, remember computes
    // this once for as long as the screen stays composed.
    val selected = remember { mutableStateOf(categories.firstOrNull { it.key == category }?.key ?: categories.first().key) }
    val description = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val tickets = remember { mutableStateOf<List<MyTimeApi.SupportTicket>>(emptyList()) }
    val detail = remember { mutableStateOf<MyTimeApi.SupportTicket?>(null) }

    // On success the list is replaced. On error only the message changes and the previous list
    // stays.
    suspend fun loadTickets(token: String) {
        when (val r = MyTimeApi.supportTickets(token)) {
            is MyTimeApi.Result.Ok -> tickets.value = r.data
            is MyTimeApi.Result.Err -> message.value = ApiErrorCopy.text(r)
        }
    }

    // Runs once per entry into composition. Without a token nothing loads and the list card shows
    // "还没有工单".
    LaunchedEffect(Unit) {
        AuthStore.token()?.let { loadTickets(it) }
    }

    MyTimePage(MyTimeColors.pageBackground) {
        GoldenTextAction("‹ 返回", onBack)
        ScreenHeader("帮助与反馈", subtitle = SupportTicketCatalog.REPLY_PROMISE)

        GoldenCard {
            Text("提交工单", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            categories.forEach { option ->
                Text(
                    (if (selected.value == option.key) "● " else "○ ") + option.label,
                    color = if (selected.value == option.key) MyTimeColors.primary else MyTimeColors.textPrimary,
                    style = MyTimeText.cardBody,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { selected.value = option.key }
                        .padding(vertical = 6.dp),
                )
            }
            if (!orderNo.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text("订单号 $orderNo", style = MyTimeText.cardBody)
                Text(SupportTicketCatalog.ORDER_LINKED_HINT, style = MyTimeText.caption)
            }
            // Compares the selected key with this exact string.
            if (selected.value == "REFUND_REQUEST") {
                Spacer(Modifier.height(6.dp))
                Text(SupportTicketCatalog.REFUND_NOTICE, style = MyTimeText.caption)
            }
            Spacer(Modifier.height(8.dp))
            AuthField(
                label = "问题说明",
                value = description.value,
                onValueChange = { description.value = it },
                singleLine = false,
            )
            Text(SupportTicketCatalog.SENSITIVE_HINT, style = MyTimeText.caption)
            Spacer(Modifier.height(10.dp))
            PrimaryAction(
                if (submitting.value) "提交中…" else "提交",
                {
                    val token = AuthStore.token()
                    val invalid = SupportTicketCatalog.validateDescription(description.value)
                    // Checks run in order: login first, then the description, then the in-flight
                    // guard. A tap during a submit with a valid form matches no branch and does
                    // nothing.
                    when {
                        token == null -> message.value = "请先登录后再提交工单"
                        invalid != null -> message.value = invalid
                        !submitting.value -> {
                            // Set before launching, so a second tap before the coroutine runs
                            // already hits the guard.
                            submitting.value = true
                            scope.launch {
                                // The token is the non-null value captured above, and the
                                // description is trimmed only for sending.
                                when (val r = MyTimeApi.createSupportTicket(
                                    token, selected.value, description.value.trim(), orderNo,
                                )) {
                                    is MyTimeApi.Result.Ok -> {
                                        description.value = ""
                                        // Uses the server's reply promise and falls back to the
                                        // catalog text when it is null.
                                        message.value = "工单已提交。" + (r.data.replyPromise ?: SupportTicketCatalog.REPLY_PROMISE)
                                        loadTickets(token)
                                    }
                                    is MyTimeApi.Result.Err -> message.value = ApiErrorCopy.text(r)
                                }
                                // Runs after either result, and after the list reload on success,
                                // so the label reads "提交中…" until the refreshed list arrives.
                                submitting.value = false
                            }
                        }
                    }
                },
                Modifier.fillMaxWidth(),
            )
            if (message.value.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text(message.value, style = MyTimeText.caption, color = MyTimeColors.warning)
            }
        }

        Spacer(Modifier.height(12.dp))
        GoldenCard {
            Text("我的工单", style = MyTimeText.cardTitle)
            if (tickets.value.isEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("还没有工单", style = MyTimeText.caption)
            }
            tickets.value.forEach { ticket ->
                MineRow(
                    "${SupportTicketCatalog.labelOf(ticket.category)} · ${SupportTicketCatalog.statusText(ticket.status)}",
                    ticket.description,
                ) {
                    // The dialog opens at once with the list's copy of the ticket before
                    // loadSupportTicket is launched.
                    detail.value = ticket
                    AuthStore.token()?.let { token -> scope.launch { loadSupportTicket(token, ticket, detail, message) } }
                }
            }
        }
        Spacer(Modifier.height(80.dp))
    }

    // The dialog exists only while detail is non-null, and both dismissing and closing clear it.
    detail.value?.let { ticket ->
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton(onClick = { detail.value = null }) { Text("关闭") } },
            title = { Text("工单 ${ticket.ticketNo}") },
            text = {
                Text(
                    buildString {
                        append(SupportTicketCatalog.labelOf(ticket.category)).append(" · ")
                            .append(SupportTicketCatalog.statusText(ticket.status)).append('\n')
                        // Lines for a missing order number or creation time are left out, and a
                        // missing admin reply shows the reply promise instead.
                        ticket.orderNo?.let { append("订单号 ").append(it).append('\n') }
                        ticket.createdAt?.let { append("提交于 ").append(formatMembershipDate(it)).append('\n') }
                        append('\n').append(ticket.description).append('\n')
                        append('\n').append(ticket.adminReply?.let { "回复：$it" } ?: SupportTicketCatalog.REPLY_PROMISE)
                    },
                )
            },
        )
    }
}
