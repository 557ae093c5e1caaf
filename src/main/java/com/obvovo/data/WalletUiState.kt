package com.obvovo.data

import com.obvovo.timeeconomy.DailyTimeRule
import com.obvovo.timeeconomy.FocusSession
import com.obvovo.timeeconomy.NightProtection
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.TimeWindowRule

/**
 * One snapshot of the stored wallet, limit and rules. maxAvailableSeconds is today's effective
 * wallet cap in seconds.
 */
data class WalletUiState(
    val wallet: TimeWallet = TimeWallet(),
    val dailyRule: DailyTimeRule = DailyTimeRule(),
    val maxAvailableSeconds: Long = TimeWallet.DEFAULT_MAX_AVAILABLE_SECONDS,
    val protectedPackages: Set<String> = emptySet(),
    val timeWindowRules: List<TimeWindowRule> = emptyList(),
    val focusSession: FocusSession = FocusSession(),
    val nightProtection: NightProtection = NightProtection(),
)
