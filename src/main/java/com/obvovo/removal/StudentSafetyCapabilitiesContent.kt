/*
 * Renders, into the caller's Column, a titled checklist of the removal-protection capabilities in
 * a snapshot, with one row for each item from removalChecklistItems. Each row pairs a label and an
 * optional reason with a coloured status text. Two capabilities can also show a full-width button,
 * which only calls the callback the caller supplied.
 */
package com.obvovo.removal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

@Composable
fun ColumnScope.StudentSafetyCapabilitiesContent(
    snapshot: RemovalProtectionSnapshot,
    onGrantDeviceAdmin: () -> Unit,
    onOpenAccessibility: () -> Unit,
) {
            Text("保护能力", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(12.dp))
            // Rows appear in the order of the list this call returns.
            val items = removalChecklistItems(snapshot.capabilities)
            for (state in items) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1 gives the label column the width left over after the status text,
                    // so a long reason wraps instead of pushing the status off the row.
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        Text(parentCapabilityLabel(state.capability), style = MyTimeText.cardBody)
                        // The reason line and its 2 dp gap appear only when the reason is not
                        // blank.
                        if (state.reason.isNotBlank()) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                state.reason,
                                color = MyTimeColors.textSecondary,
                                style = MyTimeText.caption,
                            )
                        }
                    }
                    Text(
                        text = removalCapabilityStateText(state),
                        color = when {
                            state.isSatisfied -> MyTimeColors.positive
                            removalCapabilityIsWarning(state) -> MyTimeColors.warning
                            else -> MyTimeColors.textSecondary
                        },
                        style = MyTimeText.caption,
                    )
                }
                when (state.capability) {
                    RemovalCapability.DEVICE_ADMIN -> {
                        // The device admin button appears only when the capability is supported
                        // and not yet effective, so an unsupported one gets no button.
                        if (state.supported && !state.effective) {
                            Spacer(Modifier.height(8.dp))
                            GoldenPillButton("开启设备管理", onGrantDeviceAdmin, Modifier.fillMaxWidth())
                        }
                    }
                    RemovalCapability.ACCESSIBILITY_GUARD -> {
                        // Support is not checked here, so any accessibility guard that is not
                        // effective shows the button.
                        if (!state.effective) {
                            Spacer(Modifier.height(8.dp))
                            GoldenPillButton("去开启无障碍", onOpenAccessibility, Modifier.fillMaxWidth())
                        }
                    }
                    else -> {}
                }
                // This 12 dp gap follows every item, including the last one.
                Spacer(Modifier.height(12.dp))
            }
}
