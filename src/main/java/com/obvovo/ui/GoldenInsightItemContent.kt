/*
 * Shows the protection outcome card, an optional text action for the ledger and a fixed gap below,
 * as one lazy-list item.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The summary is read from shared mutable state, so a new value assigned elsewhere recomposes this
 * item.
 */
internal class GoldenInsightItemContent(
    private val openLedger: (() -> Unit)?,
    private val protectionSummaryState:
        androidx.compose.runtime.MutableState<com.obvovo.analytics.ProtectionSummary>,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProtectionOutcomeCard(protectionSummaryState.value)
        // When no ledger callback is given, the action is left out entirely.
        if (openLedger != null) {
            GoldenTextAction(
                text = "查看时间账单  >",
                onClick = openLedger,
            )
        }
        Spacer(Modifier.height(14.dp))
    }
}
