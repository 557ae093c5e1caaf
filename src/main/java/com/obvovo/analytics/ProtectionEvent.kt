/*
 * One recorded block: time, local date, package and optional repeat key.
 */
package com.obvovo.analytics

import java.time.LocalDate

data class ProtectionEvent(
    val timestamp: Long,
    val localDate: LocalDate,
    val packageName: String,
    val executionKey: String? = null
)
