/*
 * Renders the daily time-limit settings inside a column: a choice between one limit for every day
 * and separate weekday and weekend limits, preset minute rows, and a custom-minute field. The
 * selected rule type and the three text inputs are caller-owned MutableState values, so choosing a
 * rule only changes what is shown. Nothing is persisted until a preset row or a save button
 * launches an IO coroutine. That coroutine writes the rule type and the weekday and weekend
 * minutes to the store.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.analytics.EntitlementKey
import com.obvovo.data.ProductionWalletStore
import com.obvovo.membership.EntitlementManager
import com.obvovo.membership.MembershipState
import com.obvovo.timeeconomy.DailyRuleType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * currentMinutes is used only for display: the first row's subtitle and the "current" marker on a
 * matching preset.
 */
@Composable
internal fun ColumnScope.MaxTimeSettingsContent(
    currentMinutes: Long,
    ruleType: MutableState<DailyRuleType>,
    entitlementState: MembershipState,
    context: Context,
    weekdayMinutes: MutableState<String>,
    weekendMinutes: MutableState<String>,
    scope: CoroutineScope,
    store: ProductionWalletStore,
    customMinutes: MutableState<String>
) {
    Text("每日时间规则", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    // This only switches the visible mode. The store keeps its old rule until a preset or save is
    // tapped.
    MineRow("每天相同", "$currentMinutes 分钟", onClick = { ruleType.value = DailyRuleType.BASIC_DAILY_LIMIT })
    // canSchedule only chooses the subtitle. The click handler repeats the same check when it
    // runs.
    val canSchedule = EntitlementManager.canUse(entitlementState, EntitlementKey.ADVANCED_RULES)
    MineRow(
        title = "工作日 / 周末",
        subtitle = if (canSchedule) "分别设置额度" else "VIP · 分别设置额度",
        onClick = {
            // Without the entitlement, the row opens the VIP screen instead.
            if (EntitlementManager.canUse(entitlementState, EntitlementKey.ADVANCED_RULES)) ruleType.value = DailyRuleType.WEEKDAY_SCHEDULE
            else context.startActivity(Intent(context, VipActivity::class.java))
        }
    )
    // These two captions mark the active mode from ruleType, with a filled dot for the selected
    // one.
    Text(
        if (ruleType.value == DailyRuleType.BASIC_DAILY_LIMIT) "● 每天相同" else "○ 每天相同",
        color = MyTimeColors.primary,
        style = MyTimeText.caption
    )
    Text(
        if (ruleType.value == DailyRuleType.WEEKDAY_SCHEDULE) "● 工作日 / 周末" else "○ 工作日 / 周末",
        color = MyTimeColors.primary,
        style = MyTimeText.caption
    )
    Spacer(Modifier.height(8.dp))
    // The weekday and weekend fields and their save button exist only while the schedule mode is
    // selected.
    if (ruleType.value == DailyRuleType.WEEKDAY_SCHEDULE) {
        OutlinedTextField(
            value = weekdayMinutes.value,
            // Digits only, at most three of them.
            onValueChange = { weekdayMinutes.value = it.filter { c -> c.isDigit() }.take(3) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(MyTimeText.formWeekdayLabel) }
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = weekendMinutes.value,
            onValueChange = { weekendMinutes.value = it.filter { c -> c.isDigit() }.take(3) },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(MyTimeText.formWeekendLabel) }
        )
        Spacer(Modifier.height(10.dp))
        GoldenPillButton(text = "保存", onClick = {
            scope.launch(Dispatchers.IO) {
                // The input filter leaves only digits, so an empty field is the only case where
                // toLongOrNull returns null. For example, "" saves 60 and "120" saves 120.
                store.setWeekdayMinutes(weekdayMinutes.value.toLongOrNull() ?: 60L)
                store.setWeekendMinutes(weekendMinutes.value.toLongOrNull() ?: 90L)
                // The rule type is written after both minute values within the same coroutine.
                store.setDailyRuleType(DailyRuleType.WEEKDAY_SCHEDULE)
            }
        }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
    }
    // Each preset switches to the basic rule and persists at once. For example, when
    // currentMinutes is 30, the 30 row shows the "current" label.
    listOf(15, 30, 45, 60).forEach { minutes ->
        MineRow("$minutes 分钟", if (currentMinutes == minutes.toLong()) "当前" else "设为上限", onClick = {
            ruleType.value = DailyRuleType.BASIC_DAILY_LIMIT
            saveMinutes(scope, store, minutes)
        })
    }
    Spacer(Modifier.height(10.dp))
    OutlinedTextField(
        value = customMinutes.value,
        onValueChange = { customMinutes.value = it.filter { c -> c.isDigit() }.take(3) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text(MyTimeText.formCustomLabel) },
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = MyTimeColors.primary,
            unfocusedBorderColor = MyTimeColors.cardBorder,
            focusedLabelColor = MyTimeColors.primary
        )
    )
    Spacer(Modifier.height(10.dp))
    // Empty input falls back to 30. Otherwise the parsed digits, at most three, are saved as
    // typed.
    GoldenPillButton(text = "保存", onClick = {
        customMinutes.value.toIntOrNull()?.let { saveMinutes(scope, store, it) }
            ?: saveMinutes(scope, store, 30)
    }, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(8.dp))
    Text("范围 5 - 180 分钟", style = MyTimeText.caption)
}

/**
 * Fire-and-forget: the call returns at once, and the writes run in order on the IO dispatcher. The
 * same value goes to both weekday and weekend, so 45 saves 45 for each.
 */
private fun saveMinutes(scope: CoroutineScope, store: ProductionWalletStore, minutes: Int) {
    scope.launch(Dispatchers.IO) {
        store.setDailyRuleType(DailyRuleType.BASIC_DAILY_LIMIT)
        store.setWeekdayMinutes(minutes.toLong())
        store.setWeekendMinutes(minutes.toLong())
    }
}
