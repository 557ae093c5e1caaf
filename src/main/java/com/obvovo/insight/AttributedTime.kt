package com.obvovo.insight

import com.obvovo.timeeconomy.WalletEntryType
import java.time.LocalDate

/**
 * Shared by TimeInsightEngine and its attribution helpers.
 */
internal data class AttributedTime(
    val date: LocalDate,
    val type: WalletEntryType,
    val amountSeconds: Long
)
