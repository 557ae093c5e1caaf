/*
 * Renders the focus-mode block of a settings column: a status line, preset and custom duration
 * buttons, and a stop button. The status line is derived from the session held in focus and the
 * time held in now, so it is recomputed whenever either state changes. Each button replaces
 * focus.value and then saves that same value through the store, which keeps the UI state and the
 * stored state in step. Starting a session also copies the current selection into it as a set.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.BuildConfig
import com.obvovo.data.ProductionWalletStore
import com.obvovo.timeeconomy.FocusSession
import java.time.Duration
import java.time.LocalDateTime

@Composable
internal fun ColumnScope.FocusNightSettingsColumnContent(
    store: ProductionWalletStore,
    focus: MutableState<FocusSession>,
    now: MutableState<LocalDateTime>,
    selected: MutableState<List<String>>,
    customMinutes: MutableState<String>,
) {
    Text("专注模式", style = MyTimeText.cardTitle)
    // Seconds left in the running session, or null when none is active
    val remaining = focus.value.endsAt?.let { end ->
        val sec = Duration.between(now.value, end).seconds
        // A zero or negative result is treated the same as no end time, so an expired session
        // reads as not started without being cleared.
        if (sec > 0) sec else null
    }
    // Example: 125 seconds left shows as 2 minutes and 5 seconds.
    Text(
        if (remaining != null) "进行中：剩余 ${remaining / 60}分 ${remaining % 60}秒" else "未开始",
        style = MyTimeText.caption,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Debug builds add a one-minute preset.
        val focusPresetMinutes = if (BuildConfig.DEBUG) listOf(1, 15, 30, 60) else listOf(15, 30, 60)
        // Each preset measures its end from the wall clock, not from the now state.
        focusPresetMinutes.forEach { minutes ->
            TextButton(
                onClick = {
                    val end = LocalDateTime.now().plusMinutes(minutes.toLong())
                    focus.value = FocusSession(end, selected.value.toSet())
                    store.saveFocusSession(focus.value)
                },
            ) {
                Text(if (BuildConfig.DEBUG && minutes == 1) "1分钟" else "${minutes}分钟")
            }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only digits are kept, so the parse below fails only on empty or overflowing text, and
        // then the session stays unchanged.
        OutlinedTextField(
            value = customMinutes.value,
            onValueChange = { newValue ->
                customMinutes.value = newValue.filter { it.isDigit() }
            },
            label = { Text("分钟") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(8.dp))
        // The value is clamped to 1–720 minutes, so "0" becomes 1 and "1000" becomes 720.
        TextButton(
            onClick = {
                customMinutes.value.toLongOrNull()?.let { min ->
                    val bounded = min.coerceIn(1, 720)
                    focus.value = FocusSession(
                        LocalDateTime.now().plusMinutes(bounded),
                        selected.value.toSet(),
                    )
                    store.saveFocusSession(focus.value)
                }
            },
        ) {
            Text("开始")
        }
    }
    // Replaces the session with a default-constructed one and saves that too.
    TextButton(
        onClick = {
            focus.value = FocusSession()
            store.saveFocusSession(focus.value)
        },
    ) {
        Text("结束专注")
    }
}
