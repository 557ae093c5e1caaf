/*
 * Groups the wallet store, activity sessions, a seven-day seconds total and per-type seconds into
 * one value.
 */
package com.obvovo.ui

import com.obvovo.activity.ActivitySession
import com.obvovo.activity.ActivityType
import com.obvovo.data.ProductionWalletStore

internal class GrowthScreenSource(
    val walletStore: ProductionWalletStore,
    val sessions: List<ActivitySession>,
    val sevenDaySeconds: Long,
    val byType: Map<ActivityType, Long>,
)
