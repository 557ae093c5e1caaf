/*
 * Lists student audit events in a column, or shows a single "no records" caption when the list is
 * empty. Each event shows its type label, then a secondary line with the formatted time and, when
 * present, its detail.
 */
package com.obvovo.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

internal class StudentAuditEventsColumn(
    private val events: List<StudentAuditEvent>,
) {
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        if (events.isEmpty()) {
            Text(
                text = "暂无记录。",
                style = MyTimeText.caption,
            )
        } else {
            // The spacer is added only before entries after the first, so three events get two
            // 10dp gaps and nothing sits above the first one.
            events.forEachIndexed { index, event ->
                if (index > 0) {
                    Spacer(Modifier.height(10.dp))
                }
                Text(
                    text = event.type.label,
                    style = MyTimeText.cardBody,
                )
                Spacer(Modifier.height(2.dp))
                // A detail that is empty or only whitespace gives an empty suffix, so the time
                // line stands alone without a trailing separator.
                val suffix = if (event.detail.isBlank()) "" else " · ${event.detail}"
                Text(
                    text = "${formatAuditTime(event.atMs)}$suffix",
                    style = MyTimeText.caption,
                    color = MyTimeColors.textSecondary,
                )
            }
        }
    }
}
