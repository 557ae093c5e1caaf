/*
 * Builds the body of a column that lists each app option as a tappable row, with a filled or
 * hollow dot showing whether its package name is in the shared picked set. The caller owns that
 * state, and tapping a row writes a new set to it, which redraws the dots.
 */
package com.obvovo.student

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimeText

/** [StudentEntertainmentPickerScreen] 的卡片内容：每个 App 一行，点击切换是否选中。 */
internal fun StudentEntertainmentPickerColumnContent(
    apps: List<StudentAppOption>,
    picked: MutableState<Set<String>>,
): @Composable ColumnScope.() -> Unit = {
    if (apps.isEmpty()) {
        // Shown only for an empty list; the loop below then draws nothing.
        Text("未找到可选择的 App。", style = MyTimeText.caption)
    }
    for (option in apps) {
        val checked = option.packageName in picked.value
        // Keyed on checked as well, so after a toggle the lambda is rebuilt and the next tap
        // reverses direction instead of repeating the old change.
        val toggle = remember(picked, option, checked) {
            {
                val next = if (checked) {
                    picked.value - option.packageName
                } else {
                    picked.value + option.packageName
                }
                // A new set is assigned rather than edited in place, so Compose sees the change;
                // for example, {a} with b unchecked becomes {a, b}.
                picked.value = next
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = toggle),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (checked) "●" else "○",
                color = if (checked) MyTimeColors.primary else MyTimeColors.textSecondary,
            )
            Spacer(Modifier.width(8.dp))
            Column {
                Text(option.label, style = MyTimeText.cardBody)
                Text(option.packageName, color = MyTimeColors.textSecondary, style = MyTimeText.caption)
            }
        }
        // Follows every row, including the last.
        Spacer(Modifier.height(10.dp))
    }
}
