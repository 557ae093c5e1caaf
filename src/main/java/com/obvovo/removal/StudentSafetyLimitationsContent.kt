/*
 * Adds three link rows to the caller's Column; the last one sets showLimitations to true instead
 * of calling a callback.
 */
package com.obvovo.removal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.obvovo.ui.QuietLinkRow

@Composable
fun ColumnScope.StudentSafetyLimitationsContent(
    onMaintenance: () -> Unit,
    onOpenRecords: () -> Unit,
    showLimitations: MutableState<Boolean>,
) {
            QuietLinkRow("家长维护系统设置", onMaintenance)
            QuietLinkRow("查看保护记录", onOpenRecords)
            // This remember has no keys, so the first lambda is kept, and it writes to the state
            // object that was passed on the first composition.
            QuietLinkRow("了解保护能力与限制", onClick = remember {
                {
                    showLimitations.value = true
                }
            })
}
