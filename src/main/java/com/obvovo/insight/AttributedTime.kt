package com.obvovo.insight

import com.obvovo.timeeconomy.WalletEntryType
import java.time.LocalDate

/**
 * File-private: only code in this file can create or read it.
 */
private data class AttributedTime(
    val date: LocalDate,
    val type: WalletEntryType,
    val amountSeconds: Long
)
