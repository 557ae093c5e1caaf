/*
 * Compose screens and dialogs for a student mode: a parent sets a PIN, chooses which launcher apps
 * count as entertainment, sets a daily entertainment limit and a cap on time earned by study, and
 * views protection records. Each screen keeps in-progress input in remembered state and passes
 * results out only through callbacks such as onSetup, onSave and onSaveRewardCap, so storing them
 * is left to the caller. Several cards hand their body to helper builders, which are then invoked
 * with the card's own scope as receiver. Two plain formatters turn a rule state or an
 * epoch-millisecond time into display text.
 */
package com.obvovo.student

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.obvovo.BuildConfig
import com.obvovo.timeeconomy.TimeEconomyPolicy
import com.obvovo.ui.GoldenCard
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimePage
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.MutedPillButton
import com.obvovo.ui.PrimaryAction
import com.obvovo.ui.ScreenHeader
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Static intro page with fixed cards. Its only outputs are the start and back callbacks.
 */
@Composable
internal fun StudentIntroScreen(
    onStart: () -> Unit,
    onBack: () -> Unit,
) {
    MyTimePage(MyTimeColors.pageBackgroundPlain) {
        ScreenHeader("学生模式", "帮助孩子减少游戏和短视频")
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = studentIntroBody)
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = studentInstallCaveat)
        Spacer(Modifier.height(28.dp))
        PrimaryAction("开启学生模式", onStart, Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        GoldenPillButton("返回", onBack, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
internal fun StudentPinSetupScreen(
    onSetup: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Both entries and the error message live here, so the field helper edits them in place and
    // the confirm button can read them.
    val pin = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    MyTimePage(MyTimeColors.pageBackgroundPlain) {
        ScreenHeader("设置家长 PIN", "用于修改规则与退出学生模式")
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            // The helper's result is invoked with this card's scope so its fields lay out inside
            // the card's column.
            StudentPinSetupFields(pin, confirm, error)(this)
        }
        Spacer(Modifier.height(24.dp))
        PrimaryAction(
            "确认开启",
            onClick = {
                when {
                    // Format is checked before the match. A malformed PIN therefore shows the
                    // format message even when both entries are equal.
                    !ParentPinVault.isValidFormat(pin.value) -> error.value = "PIN 需为 4-6 位数字"
                    pin.value != confirm.value -> error.value = "两次输入的 PIN 不一致"
                    else -> onSetup(pin.value)
                }
            },
            Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        GoldenPillButton("返回", onBack, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Only a label and a masked numeric field. Filtering and masking happen here, but length is not
 * limited.
 */
@Composable
internal fun PinField(label: String, value: String, onValueChange: (String) -> Unit) {
    Text(label, style = MyTimeText.caption)
    Spacer(Modifier.height(6.dp))
    OutlinedTextField(
        value = value,
        onValueChange = { onValueChange(it.filter { ch -> ch.isDigit() }) },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
        ),
    )
}

/**
 * Read-only dashboard built from already computed summary and today data. Every action is
 * forwarded through a callback.
 */
@Composable
internal fun StudentManageScreen(
    summary: StudentParentSummary,
    today: StudentTodayView?,
    earnedBonusSeconds: Long,
    entertainmentState: StudentEntertainmentState,
    entertainmentAppCount: Int,
    onOpenRules: () -> Unit,
    onTempAllow: () -> Unit,
    onOpenSafety: () -> Unit,
    onOpenRecords: () -> Unit,
    onExitRequest: () -> Unit,
) {
    MyTimePage(MyTimeColors.pageBackgroundPlain) {
        ScreenHeader("学生模式", "家长管理")
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            Text("守护状态", style = MyTimeText.cardTitle)
            Text(
                "${summary.headline} · ${summary.subline}",
                style = MyTimeText.caption,
                color = if (summary.overallStatus == StudentParentOverallStatus.HEALTHY) MyTimeColors.textSecondary else MyTimeColors.warning,
            )
            Spacer(Modifier.height(8.dp))
            // Always the same two rows, entertainment first and strong protection second.
            listOf(summary.entertainmentRow, summary.strongProtectionRow).forEach { row ->
                ParentSummaryRow(row)
                Spacer(Modifier.height(6.dp))
            }
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentManageEntertainmentSection(entertainmentState, today, entertainmentAppCount, onOpenRules, onTempAllow)(this)
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentManageLearningSection(today, earnedBonusSeconds)(this)
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentManageSafetySection(summary, onOpenSafety)(this)
            GoldenPillButton("查看保护记录", onOpenRecords, Modifier.fillMaxWidth())
        }
        Spacer(Modifier.height(28.dp))
        MutedPillButton("结束孩子使用", onExitRequest, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun ParentSummaryRow(row: StudentParentStatusRow) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(row.label, style = MyTimeText.cardBody)
        Text(
            row.value,
            color = if (row.attention) MyTimeColors.warning else MyTimeColors.textSecondary,
            style = MyTimeText.caption,
        )
    }
}

@Composable
internal fun StudentTempAllowDialog(
    onGrant: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back calls onDismiss. Granting goes through onGrant with a Long,
    // and the dialog content decides that value.
    Dialog(onDismissRequest = onDismiss) {
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentTempAllowDialogContent(onDismiss, onGrant)
        }
    }
}

@Composable
internal fun EndChildUseConfirmDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            EndChildUseConfirmDialogContent(onDismiss, onConfirm)
        }
    }
}

@Composable
internal fun StudentEntertainmentPickerScreen(
    selected: Set<String>,
    onSave: (Set<String>) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered without a key, so the package manager is queried once while this screen stays in
    // composition.
    val apps = remember { loadStudentEntertainmentApps(context) }
    // Keyed on selected, so a new selection from the caller resets the in-progress picks, while a
    // recomposition with the same set keeps the local edits.
    val picked = remember(selected) { mutableStateOf(selected) }

    MyTimePage(MyTimeColors.pageBackgroundPlain) {
        ScreenHeader("娱乐 App", "家长选择")
        Spacer(Modifier.height(10.dp))
        Text(
            "已选择 ${picked.value.size} 个。只有这些 App 计入孩子的娱乐时长；" +
                "其他被保护的 App（如银行、工作类）不受娱乐额度影响。",
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(14.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = StudentEntertainmentPickerColumnContent(apps, picked))
        Spacer(Modifier.height(22.dp))
        // Nothing is saved until this button is pressed. Leaving through back discards the picks.
        PrimaryAction("保存娱乐 App", onClick = { onSave(picked.value) }, Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        GoldenPillButton("返回", onBack, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

// Launcher apps other than this one, one entry per package, sorted by label.
private fun loadStudentEntertainmentApps(context: Context): List<StudentAppOption> {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    val infos: List<ResolveInfo> = context.packageManager.queryIntentActivities(intent, 0)
    return infos
        .mapNotNull { info ->
            val packageName = info.activityInfo.packageName
            // The app's own package is skipped, so it can never be chosen as entertainment.
            if (packageName == context.packageName) {
                null
            } else {
                StudentAppOption(info.loadLabel(context.packageManager).toString(), packageName)
            }
        }
        .distinctBy { it.packageName }
        .sortedBy { it.label.lowercase(Locale.ROOT) }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun StudentEntertainmentRulesScreen(
    state: StudentEntertainmentState,
    entertainmentAppCount: Int,
    onChooseApps: () -> Unit,
    onSave: (EntertainmentMode, Long) -> Unit,
    onSaveRewardCap: (Long) -> Unit,
    onBack: () -> Unit,
) {
    // These three values are remembered without a key. They take their starting value from state
    // once, and a later change to state does not reset them while the screen is shown.
    val mode = remember { mutableStateOf(state.mode) }
    val limitSeconds = remember { mutableStateOf(state.dailyLimitSeconds) }
    val rewardCapSeconds = remember { mutableStateOf(state.rewardCapSeconds) }
    // Chip values are in minutes and are stored as seconds. Choosing 90 sets 5400.
    val standardMinutes = listOf(30, 60, 90, 120)
    val rewardCapChoices = buildList {
        add(0L)
        add(900L)
        add(1800L)
        // The policy cap is offered only in debug builds. The distinct call below drops it if it
        // equals 0, 900 or 1800.
        if (BuildConfig.DEBUG) {
            add(TimeEconomyPolicy.studentRewardDailyCapSeconds)
        }
    }.distinct()

    MyTimePage(MyTimeColors.pageBackgroundPlain) {
        ScreenHeader("娱乐规则", "由家长设置")
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain, content = StudentEntertainmentRulesColumnContent(entertainmentAppCount, onChooseApps))
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            RuleOption(
                title = "阻止全部",
                subtitle = "孩子无法打开被保护的娱乐 App",
                selected = mode.value == EntertainmentMode.BLOCKED,
            ) { mode.value = EntertainmentMode.BLOCKED }
            Spacer(Modifier.height(12.dp))
            RuleOption(
                title = "学习赚娱乐时间",
                subtitle = "每天可获得有限娱乐额度",
                selected = mode.value == EntertainmentMode.DAILY_LIMIT,
            ) { mode.value = EntertainmentMode.DAILY_LIMIT }
            Spacer(Modifier.height(12.dp))
            Text("每日上限", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            Text(
                "学习只补充娱乐时长，不绕过每日上限",
                style = MyTimeText.caption,
            )
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                standardMinutes.forEach { minutes ->
                    FilterChip(
                        selected = limitSeconds.value == minutes * 60L,
                        onClick = { limitSeconds.value = minutes * 60L },
                        label = { Text("${minutes}分钟") },
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            Text("今天最多赚", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            Text(
                "达到该上限后，学习继续记录，但不再给娱乐加时（已赚 Token 保留）。",
                style = MyTimeText.caption,
                color = MyTimeColors.textSecondary,
            )
            Spacer(Modifier.height(10.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rewardCapChoices.forEach { seconds ->
                    val label = when {
                        seconds == 0L -> "不限制"
                        seconds >= 3600L -> "${seconds / 3600}小时"
                        else -> "${seconds / 60}分钟"
                    }
                    FilterChip(
                        selected = rewardCapSeconds.value == seconds,
                        onClick = {
                            rewardCapSeconds.value = seconds
                            onSaveRewardCap(seconds)
                        },
                        label = { Text(label) },
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
        PrimaryAction(
            "保存规则",
            onClick = {
                val effectiveLimit =
                    if (mode.value == EntertainmentMode.BLOCKED) 0L else limitSeconds.value
                onSave(mode.value, effectiveLimit)
            },
            Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(10.dp))
        GoldenPillButton("返回", onBack, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
private fun RuleOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The whole option card is the click target. Selection appears only as the filled or hollow
    // marker and the title color.
    GoldenCard(modifier = Modifier.clickable(onClick = onClick), color = MyTimeColors.cardOnPlain) {
        Text(
            text = (if (selected) "● " else "○ ") + title,
            style = MyTimeText.cardTitle,
            color = if (selected) MyTimeColors.primary else MyTimeColors.textSecondary,
        )
        Spacer(Modifier.height(4.dp))
        Text(subtitle, style = MyTimeText.caption)
    }
}

@Composable
internal fun StudentAuditScreen(
    events: List<StudentAuditEvent>,
    onBack: () -> Unit,
) {
    MyTimePage(MyTimeColors.pageBackgroundPlain) {
        // The subtitle text is fixed. This screen shows whatever list it is given and does not
        // trim it.
        ScreenHeader("保护记录", "最近 60 条")
        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            StudentAuditEventsColumn(events)(this)
        }
        Spacer(Modifier.height(24.dp))
        GoldenPillButton("返回", onBack, Modifier.fillMaxWidth())
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Minutes come from integer division. 5400 seconds reads as 90, and any leftover seconds below a
 * minute are dropped.
 */
internal fun entertainmentRuleSummary(state: StudentEntertainmentState): String = when (state.mode) {
    EntertainmentMode.BLOCKED -> "已阻止全部娱乐时间"
    EntertainmentMode.DAILY_LIMIT -> "每日限时 ${state.dailyLimitSeconds / 60} 分钟"
}

/**
 * Formats as month-day hour:minute in the device's default zone. An epoch of 0 in a UTC zone gives
 * "01-01 00:00". A formatting exception yields an empty string instead of failing.
 */
internal fun formatAuditTime(atMs: Long): String = runCatching {
    Instant.ofEpochMilli(atMs)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
}.getOrDefault("")

@Composable
internal fun ParentAuthorizationGate(
    store: StudentOwnershipStore,
    onAuthorized: () -> Unit,
    onDismiss: () -> Unit,
    onDenied: (Long, Int) -> Unit = { _, _ -> },
) {
    // The entered PIN and error are held here, outside the dialog content. The column below reads
    // and writes them together with the store and the callbacks.
    val pin = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // The scope is tied to this composable, so work launched from the column is cancelled when the
    // gate leaves composition.
    val scope = rememberCoroutineScope()

    Dialog(onDismissRequest = onDismiss) {
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            ParentAuthorizationGateColumn(pin, error, onDismiss, scope, store, onAuthorized, onDenied)(this)
        }
    }
}

@Composable
internal fun StudentTodayCard(
    view: StudentTodayView,
    onOpenEarn: () -> Unit,
) {
    GoldenCard(color = MyTimeColors.cardOnPlain) {
        // Without a configured rule, the remaining-time figure is replaced by a notice. The study
        // line, the hint and the earn button still appear.
        if (view.configured) {
            Text("今天的娱乐时间", style = MyTimeText.caption)
            Spacer(Modifier.height(4.dp))
            Text(
                formatMinutesOrSeconds(view.remainingEntertainmentSeconds),
                color = MyTimeColors.primary,
                style = MyTimeText.pageTitle,
            )
        } else {
            Text("学生模式", style = MyTimeText.caption)
            Spacer(Modifier.height(4.dp))
            Text("家长还没有设置娱乐时间规则", style = MyTimeText.cardTitle)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            if (view.learnedCountToday > 0) {
                "今天已完成 ${view.learnedCountToday} 次学习 · 共 ${formatMinutesOrSeconds(view.learnedTodaySeconds)}"
            } else {
                "今天还没有学习记录"
            },
            style = MyTimeText.caption,
        )
        Spacer(Modifier.height(10.dp))
        Text(view.nextHint, color = MyTimeColors.textSecondary, style = MyTimeText.caption)
        Spacer(Modifier.height(14.dp))
        GoldenPillButton("去学习，赚娱乐时间", onOpenEarn, Modifier.fillMaxWidth())
    }
}
