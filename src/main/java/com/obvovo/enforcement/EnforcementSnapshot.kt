/*
 * Groups wallet, spend state, nullable billing package and block-trigger count into one immutable
 * value.
 */
package com.obvovo.enforcement

import com.obvovo.timeeconomy.SpendState
import com.obvovo.timeeconomy.TimeWallet

data class EnforcementSnapshot(
    val wallet: TimeWallet,
    val spendState: SpendState,
    val currentBillingPackage: String?,
    val blockTriggeredCount: Int
)
