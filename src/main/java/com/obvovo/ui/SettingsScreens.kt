/*
 * Builds the settings page and the advanced-rules editors behind its rule rows. SettingsScreen
 * groups the app, protection and rule rows, and runs the update check in its own coroutine scope.
 * The check writes a progress note and, when an update exists, an UpdateCard. AdvancedRulesScreen
 * loads the protected package list on the IO dispatcher, then picks one editor by key. Each editor
 * seeds local mutable states from the store once and passes the same holders to shared content
 * composables. Fields such as the time wheels and the app choice rows therefore edit the same
 * values those composables read.
 */
package com.obvovo.ui

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.BuildConfig
import com.obvovo.DebugActivity
import com.obvovo.diagnostic.AccessibilityDiagnosticActivity
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.membership.EntitlementManager
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.protection.OemSupport
import com.obvovo.timeeconomy.TimeWindowWeekday
import com.obvovo.update.UpdateManager
import java.time.LocalDateTime
import java.time.LocalTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The 设置 page: app, protection and rule rows. Rule rows open "rules:<key>". */
@Composable
fun SettingsScreen(navigate: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until a check finds an update, and null again after a check finds none.
    val updateInfo = remember { mutableStateOf<MyTimeApi.UpdateInfo?>(null) }
    // Null hides the caption. It holds the in-progress text while a check runs, and the up-to-date
    // text after an empty result.
    val updateNote = remember { mutableStateOf<String?>(null) }
    MyTimePage {
        GoldenTextAction("‹ 返回", onBack)
        ScreenHeader("设置")
        GoldenCard {
            GoldenSettingsAppRows(
                onCheckUpdate = {
                    updateNote.value = "正在检查…"
                    scope.launch {
                        // Runs in the composition's scope, so leaving the page cancels the check.
                        // A null result sets the up-to-date note; a non-null one clears the note
                        // and shows the UpdateCard.
                        updateInfo.value = UpdateManager.check(context)
                        updateNote.value = if (updateInfo.value == null) "已是最新版本" else null
                    }
                },
                onOpenAppInfo = { context.startActivity(OemSupport.appDetailsIntent(context)) },
                onOpenDebug = if (BuildConfig.DEBUG) {
                    { context.startActivity(Intent(context, DebugActivity::class.java)) }
                } else {
                    // Non-debug builds pass null instead of a handler for the debug row.
                    null
                },
            )
            updateNote.value?.let { Text(it, style = MyTimeText.caption) }
        }
        updateInfo.value?.let { info ->
            Spacer(Modifier.height(12.dp))
            // The card gets the holder rather than the value, so it can write it too.
            UpdateCard(info, updateInfo)
        }
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            GoldenSettingsProtectionRows(
                onOpenProtectionSetup = { navigate("protection_setup") },
                onOpenDiagnostics = { context.startActivity(Intent(context, AccessibilityDiagnosticActivity::class.java)) },
                onOpenAccount = { navigate("account") },
            )
            MineRow("学生模式", "家长 PIN 管理孩子的娱乐时间") { navigate("student") }
        }
        Spacer(Modifier.height(12.dp))
        // The row's key is passed through as the route "rules:<key>", which AdvancedRulesScreen
        // receives as key.
        GoldenCard { GoldenSettingsRulesRows(onOpenAdvancedRules = { key -> navigate("rules:$key") }) }
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * The advanced-rules page for one key of GoldenSettingsRulesRows: "max_time", "time_windows" or
 * "focus_night". It waits for the store's first load so the editors start from the stored rules.
 */
@Composable
fun AdvancedRulesScreen(key: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Taken from the application context and remembered, so the same store is used for the whole
    // time the page is shown.
    val store = remember { ProductionWalletStoreProvider.get(context.applicationContext) }
    // Starts as null and becomes the protected package names, sorted, once the IO load finishes.
    val protectedApps by produceState<List<String>?>(null) {
        value = withContext(Dispatchers.IO) { store.loadProtectedPackages().sorted() }
    }
    MyTimePage {
        GoldenTextAction("‹ 返回", onBack)
        ScreenHeader("高级保护规则")
        // While the list is still null, the page returns early: only the back action and header
        // show, and the editors never start from an empty list before the load.
        val apps = protectedApps ?: return@MyTimePage
        GoldenCard {
            // Any other key, including null or "max_time", opens the max-time editor.
            when (key) {
                "time_windows" -> TimeWindowRules(store, apps)
                "focus_night" -> FocusNightRules(store, apps)
                else -> MaxTimeRules(store)
            }
        }
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun ColumnScope.MaxTimeRules(store: ProductionWalletStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected, so currentMinutes follows the store. The remembered fields below are seeded from
    // the first value only, and later store changes do not reset edits.
    val state by store.uiState.collectAsState()
    val auth by AuthStore.state(context).collectAsState()
    val stored = state.dailyRule
    val ruleType = remember { mutableStateOf(stored.type) }
    val weekday = remember { mutableStateOf(stored.weekdayLimitMinutes.toString()) }
    val weekend = remember { mutableStateOf(stored.weekendLimitMinutes.toString()) }
    val custom = remember { mutableStateOf("") }
    MaxTimeSettingsContent(
        currentMinutes = stored.dailyLimitMinutes.toLong(),
        ruleType = ruleType,
        entitlementState = EntitlementManager.forMembership(auth.membership, auth.vipExpireAt),
        context = context,
        weekdayMinutes = weekday,
        weekendMinutes = weekend,
        scope = scope,
        store = store,
        customMinutes = custom,
    )
}

@Composable
private fun ColumnScope.TimeWindowRules(store: ProductionWalletStore, apps: List<String>) {
    // New-rule defaults: no weekdays, 22:00 to 07:00, enabled.
    val days = remember { mutableStateOf(emptySet<TimeWindowWeekday>()) }
    val start = remember { mutableStateOf("22:00") }
    val end = remember { mutableStateOf("07:00") }
    val enabled = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    // Starts on the first protected app, or an empty string when there are none.
    val pkg = remember { mutableStateOf(apps.firstOrNull().orEmpty()) }
    // A snapshot of the store value, not a collection. The settings column gets the holder, so the
    // saved list below changes only through it.
    val rules = remember { mutableStateOf(store.uiState.value.timeWindowRules) }
    Text("受保护 App", style = MyTimeText.cardTitle)
    if (apps.isEmpty()) Text("还没有受保护的 App", style = MyTimeText.caption)
    apps.forEach { app ->
        AppChoiceRow(app, pkg.value == app) { pkg.value = app }
    }
    Spacer(Modifier.height(8.dp))
    // The call returns something that is then invoked with this ColumnScope as receiver, which
    // places its rows inside the card's column.
    TimeWindowSettingsColumn(store, days, start, end, enabled, error, pkg, rules)(this)
    Spacer(Modifier.height(8.dp))
    // The wheels write into the same start and end holders the settings column reads when it
    // builds a rule.
    TimeWheel("开始时间", start)
    TimeWheel("结束时间", end)
    if (rules.value.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text("已保存的规则", style = MyTimeText.cardTitle)
        // Each saved rule shows as app label and time range, with a not-enabled suffix when the
        // rule is disabled.
        rules.value.forEach { rule ->
            Text(
                "${appLabelOf(LocalContext.current, rule.packageName)} · ${rule.startTime}-${rule.endTime}" +
                    if (rule.enabled) "" else " · 未启用",
                style = MyTimeText.caption,
            )
        }
    }
}

/** A wheel bound to an "HH:mm" text field; text that does not parse starts the wheel at 00:00. */
@Composable
private fun TimeWheel(label: String, time: MutableState<String>) {
    // LocalTime.parse needs two-digit hours, so text such as "7:30" does not parse and the wheel
    // shows 00:00.
    val t = runCatching { LocalTime.parse(time.value) }.getOrDefault(LocalTime.MIDNIGHT)
    Text(label, style = MyTimeText.caption)
    // Each callback keeps the other field from t. From "22:00", choosing hour 23 gives "23:00";
    // choosing minute 5 gives "22:05".
    WheelTimePicker(
        hour = t.hour,
        minute = t.minute,
        onHourChange = { time.value = "%02d:%02d".format(it, t.minute) },
        onMinuteChange = { time.value = "%02d:%02d".format(t.hour, it) },
    )
}

@Composable
private fun ColumnScope.FocusNightRules(store: ProductionWalletStore, apps: List<String>) {
    // Read once, not collected, so the editors start from the store state at first composition.
    val stored = store.uiState.value
    val focus = remember { mutableStateOf(stored.focusSession) }
    val now = remember { mutableStateOf(LocalDateTime.now()) }
    // Every protected app starts selected; the same selection feeds both the focus and the night
    // editors.
    val selected = remember { mutableStateOf(apps) }
    val custom = remember { mutableStateOf("") }
    val night = remember { mutableStateOf(stored.nightProtection) }
    val nightStart = remember { mutableStateOf(stored.nightProtection.startTime) }
    val nightEnd = remember { mutableStateOf(stored.nightProtection.endTime) }
    // Ticks the countdown only while a session runs.
    LaunchedEffect(focus.value) {
        // Restarts whenever focus changes. A null endsAt, or one already past, ends the loop at
        // once, so no timer runs without an active session.
        while (focus.value.endsAt?.isAfter(LocalDateTime.now()) == true) {
            delay(1_000)
            // Replacing now each second recomposes whatever reads it for the countdown.
            now.value = LocalDateTime.now()
        }
    }
    Text("受保护 App", style = MyTimeText.cardTitle)
    if (apps.isEmpty()) Text("还没有受保护的 App", style = MyTimeText.caption)
    apps.forEach { app ->
        AppChoiceRow(app, app in selected.value, multiple = true) {
            // A tap toggles membership: it removes a selected app and adds an unselected one.
            selected.value = if (app in selected.value) selected.value - app else selected.value + app
        }
    }
    Spacer(Modifier.height(12.dp))
    FocusNightSettingsColumnContent(store, focus, now, selected, custom)
    Spacer(Modifier.height(12.dp))
    // Like the time-window column, this returns something invoked with the card's ColumnScope as
    // receiver.
    NightSettingsColumnContent(store, night, nightStart, nightEnd, selected)(this)
}

@Composable
private fun AppChoiceRow(packageName: String, chosen: Boolean, multiple: Boolean = false, onClick: () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Checkbox for multi-select lists and RadioButton for single choice; both call the same
        // onClick.
        if (multiple) Checkbox(chosen, { onClick() }) else RadioButton(chosen, onClick)
        AppIcon(packageName, 28.dp)
        Spacer(Modifier.width(8.dp))
        Text(appLabelOf(context, packageName), style = MyTimeText.cardBody)
    }
}
