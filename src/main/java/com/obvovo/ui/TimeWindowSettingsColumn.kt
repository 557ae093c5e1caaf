/*
 * Renders an editor for time-window rules: seven weekday toggle buttons, start and end time
 * fields, an enable checkbox, an error line and a save button. All input lives in MutableState
 * objects that the caller owns and passes in, so invoke only reads and writes them. Typing and
 * toggling just update that state. Nothing is validated until save, which either appends one
 * TimeWindowRule, persists the list through the store, updates rules and clears error, or puts the
 * failure message into error.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obvovo.data.ProductionWalletStore
import com.obvovo.timeeconomy.TimeWindowRule
import com.obvovo.timeeconomy.TimeWindowWeekday
import java.time.LocalTime

/**
 * The class keeps no state of its own. Every field is a caller-owned MutableState, so recreating
 * the class during recomposition loses nothing as long as the same state objects are passed in.
 */
internal class TimeWindowSettingsColumn(
    private val store: ProductionWalletStore,
    private val selectedDays: MutableState<Set<TimeWindowWeekday>>,
    private val startTime: MutableState<String>,
    private val endTime: MutableState<String>,
    private val enabled: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val selectedPackage: MutableState<String>,
    private val rules: MutableState<List<TimeWindowRule>>,
) {
    /**
     * The content parameter serves only as a key for remembering the save handler. The composables
     * are emitted into whatever layout calls invoke.
     */
    @Composable
    operator fun invoke(
        content: ColumnScope,
    ) {
        Text(
            text = "星期",
            style = MyTimeText.cardTitle,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chinese day labels keyed by weekday, rebuilt on each recomposition and handed to
            // every chip. A weekday missing from the map would show an empty label, because
            // DayChipContent falls back to an empty string.
            val map: Map<TimeWindowWeekday?, String?> = kotlin.collections.mapOf(
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.MON, "一"),
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.TUE, "二"),
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.WED, "三"),
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.THU, "四"),
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.FRI, "五"),
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.SAT, "六"),
                kotlin.Pair<TimeWindowWeekday?, String?>(TimeWindowWeekday.SUN, "日"),
            )
            // Buttons appear in the enum's declaration order, not the map's order.
            for (day in TimeWindowWeekday.entries) {
                // The handler is remembered per day and reads selectedDays when clicked rather
                // than capturing it, so a reused lambda still toggles against the current
                // selection.
                TextButton(
                    onClick = remember<(() -> Unit)>(
                        day,
                    ) {
                        {
                            // Toggle the day in the current selection
                            val currentDays: Set<TimeWindowWeekday> =
                                this@TimeWindowSettingsColumn.selectedDays.value
                            // A new set is assigned instead of changing the old one, which is what
                            // makes the state change notify Compose. For example, from {MON},
                            // clicking MON gives {} and clicking TUE gives {MON, TUE}.
                            this@TimeWindowSettingsColumn.selectedDays.value =
                                if ((currentDays.contains(day)
                                    )
                                ) {
                                    currentDays.minus(day)
                                } else {
                                    currentDays.plus(day)
                                }
                        }
                    },
                    content = DayChipContent(map, day, selectedDays),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both fields keep raw text: any string is accepted while typing and parsed only on
            // save.
            OutlinedTextField(
                value = startTime.value,
                onValueChange = { v: String ->
                    startTime.value = v
                },
                modifier = Modifier.weight(1f),
                label = { Text("开始时间 HH:mm") },
                singleLine = true,
            )
            OutlinedTextField(
                value = endTime.value,
                onValueChange = { v: String ->
                    endTime.value = v
                },
                modifier = Modifier.weight(1f),
                label = { Text("结束时间 HH:mm") },
                singleLine = true,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The checkbox value is copied into a rule only at save time, so toggling it leaves
            // rules that were already saved unchanged.
            Checkbox(
                checked = enabled.value,
                onCheckedChange = { v: Boolean ->
                    enabled.value = v
                },
            )
            Text(
                text = "启用规则",
            )
        }
        // Shown only while error is non-null; a successful save sets it back to null.
        error.value?.let {
            Text(
                text = it,
                color = MyTimeColors.negative,
                style = MyTimeText.caption,
            )
        }
        // On save, the checks run in order and the first failing one stops the block with its
        // message. A package must be chosen and at least one day selected. Both times must parse
        // with LocalTime.parse in ISO form, so 09:00 works but 9:00 throws, and the two times must
        // differ. A start later than the end, such as 22:00 to 06:00, is not rejected. The store
        // is written before rules.value changes, so if saving throws, the list on screen stays as
        // it was.
        GoldenPillButton(
            text = "保存时间段规则",
            onClick = remember<(() -> Unit)>(content, store) {
                {
                    // Validate the input, append a new rule and persist the list
                    runCatching(
                        block = {
                            val pkg: String = selectedPackage.value
                            require(!pkg.isBlank()) { "请先选择受保护 App" }
                            val days =
                                this@TimeWindowSettingsColumn.selectedDays.value
                            require(!days.isEmpty()) { "请至少选择一天" }
                            val start: LocalTime =
                                java.time.LocalTime.parse(
                                    startTime.value,
                                )
                            val end: LocalTime = java.time.LocalTime.parse(
                                endTime.value,
                            )
                            require(start != end) { "开始和结束时间不能相同" }
                            val existing: List<TimeWindowRule> =
                                rules.value
                            val next: List<TimeWindowRule> =
                                (
                                    existing +
                                        TimeWindowRule(
                                            id = "tw-${System.currentTimeMillis()}",
                                            packageName = pkg,
                                            weekdays = days,
                                            startTime = start,
                                            endTime = end,
                                            enabled = enabled.value,
                                        )
                                    )
                            store.saveTimeWindowRules(next)
                            rules.value = next
                            error.value = null
                        },
                    )
                        .onFailure { e: Throwable ->
                            error.value = e.message ?: "保存失败"
                        }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/** A weekday chip's label ("一".."日"), in the primary colour and bold while the day is selected. */
internal fun DayChipContent(
    labels: Map<TimeWindowWeekday?, String?>,
    day: TimeWindowWeekday,
    selected: MutableState<Set<TimeWindowWeekday>>,
): @Composable RowScope.() -> Unit = {
    val on = day in selected.value
    Text(
        text = labels[day].orEmpty(),
        color = if (on) MyTimeColors.primary else MyTimeColors.textSecondary,
        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
    )
}
