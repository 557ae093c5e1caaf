/*
 * Decides which payment order still counts as in progress. isActive treats a waiting-confirmation
 * order as always active. A pending order is active only within 120 minutes of its creation.
 * pickActive filters by that rule, then prefers the newest waiting-confirmation order over the
 * newest pending one.
 */
package com.obvovo.membership

import java.time.Instant

object PaymentActiveOrderPolicy {
    const val STATUS_WAITING_CONFIRMATION = "WAITING_CONFIRMATION"
    const val STATUS_PAID = "PAID"
    const val STATUS_PENDING = "PENDING"
    const val STATUS_CANCELLED = "CANCELLED"
    const val PENDING_WINDOW_MINUTES = 120L

    fun isActive(
        status: String,
        createdAtEpochMillis: Long?,
        nowEpochMillis: Long
    ): Boolean {
        return when (status) {
            STATUS_WAITING_CONFIRMATION -> true
            STATUS_PENDING -> {
                // A pending order with no creation time is never active.
                val createdAt = createdAtEpochMillis ?: return false
                // 120 minutes is 7,200,000 ms, and the bound is inclusive. A creation time in the
                // future gives a negative age, so the order stays active.
                nowEpochMillis - createdAt <= PENDING_WINDOW_MINUTES * 60 * 1000L
            }

            else -> false
        }
    }

    fun pickActive(
        orders: List<Order>,
        nowEpochMillis: Long
    ): Order? {
        val activeOrders = orders.filter {
            isActive(
                status = it.status,
                createdAtEpochMillis = it.createdAtEpochMillis,
                nowEpochMillis = nowEpochMillis
            )
        }

        return activeOrders
            .filter { it.status == STATUS_WAITING_CONFIRMATION }
            .maxByOrNull { it.createdAtEpochMillis ?: 0L }
            ?: activeOrders
                .filter { it.status == STATUS_PENDING }
                .maxByOrNull { it.createdAtEpochMillis ?: 0L }
    }

    fun parseIsoMillis(raw: String?): Long? {
        if (raw.isNullOrBlank() || raw == "null") return null
        return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
    }

    data class Order(
        val orderNo: String,
        val plan: String,
        val paymentMethod: String,
        val status: String,
        val createdAtEpochMillis: Long?
    )
}
