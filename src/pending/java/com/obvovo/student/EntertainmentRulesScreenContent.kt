package com.obvovo.student

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.BuildConfig
import com.obvovo.timeeconomy.TimeEconomyPolicy
import com.obvovo.ui.GoldenCard
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeText

@Composable
internal fun StudentEntertainmentRulesScreen(
    showBack: Boolean,
    onBack: () -> Unit,
    onSaveRewardCap: (Long) -> Unit,
    onSaveAll: (EntertainmentMode, Long, Long) -> Unit,
) {
    // remember(Unit) builds the prefs once for this composition, so the three states below are
    // seeded from stored values only on first composition and ignore later prefs changes.
    val prefs = remember(Unit) { EntertainmentRulesPrefs(MyTimeApplication.instance) }
    // These are unsaved drafts; nothing is written until one of the save callbacks runs.
    var mode by remember { mutableStateOf(prefs.mode) }
    var limitSeconds by remember { mutableStateOf(prefs.dailyLimitSeconds) }
    var rewardCapSeconds by remember { mutableStateOf(prefs.studyRewardDailyCapSeconds) }
    val standardMinutes = listOf(20, 30, 45, 60, 90)
    // Values are in seconds, for example 30L * 60L = 1800. A value of 0 turns the reward off.
    val rewardCapChoices = listOf(0L, 30L * 60L, 45L * 60L, 60L * 60L, 90L * 60L)

    StudentScreenScaffold(
        title = "学习与奖励",
        showBack = showBack,
        onBack = onBack,
    ) {
        GoldenCard {
            Text("使用规则", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(10.dp))
            RuleOption(
                title = "全部阻止",
                detail = "任何时间都不能使用这些 App",
                selected = mode == EntertainmentMode.BLOCKED,
                onClick = { mode = EntertainmentMode.BLOCKED },
            )
            Spacer(Modifier.height(8.dp))
            RuleOption(
                title = "每日限时",
                detail = "所有娱乐 App 共享一段每日时间",
                selected = mode == EntertainmentMode.DAILY_LIMIT,
                onClick = { mode = EntertainmentMode.DAILY_LIMIT },
            )
            // Duration choices show only in daily-limit mode, but limitSeconds keeps its value in
            // BLOCKED mode and is still passed to onSaveAll.
            if (mode == EntertainmentMode.DAILY_LIMIT) {
                Spacer(Modifier.height(12.dp))
                Text("每日时长", style = MyTimeText.caption)
                Spacer(Modifier.height(8.dp))
                standardMinutes.forEach { minutes ->
                    val seconds = minutes * 60L
                    GoldenPillButton(
                        text = "$minutes 分钟${if (limitSeconds == seconds) "  ✓" else ""}",
                        onClick = { limitSeconds = seconds },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(7.dp))
                }
                // Debug builds offer the short default limit for testing.
                if (BuildConfig.DEBUG) {
                    // The check mark needs exact equality, so a stored limit matching no listed
                    // choice shows no mark.
                    val debugSecs = TimeEconomyPolicy.studentDailyLimitDefaultSeconds
                    GoldenPillButton(
                        text = "$debugSecs 秒（调试）${if (limitSeconds == debugSecs) "  ✓" else ""}",
                        onClick = { limitSeconds = debugSecs },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(7.dp))
                }
            }
        }

        GoldenCard {
            Text("学习奖励", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(6.dp))
            Text(
                text = "孩子完成学习活动后，可按学习时长增加当天娱乐时间，最多不超过下面的上限。设为 0 即关闭奖励。",
                style = MyTimeText.caption,
            )
            Spacer(Modifier.height(10.dp))
            // If the policy cap equals one of these choices, debug builds tag that choice.
            rewardCapChoices.forEach { secs ->
                val label = if (secs <= 0L) {
                    "关闭奖励"
                } else {
                    "每日最多 +${formatMinutesOrSeconds(secs)}" +
                        if (secs == TimeEconomyPolicy.studentRewardDailyCapSeconds && BuildConfig.DEBUG) {
                            "（调试）"
                        } else {
                            ""
                        }
                }
                // The check mark needs an exact match with a listed choice.
                GoldenPillButton(
                    text = "$label${if (rewardCapSeconds == secs) "  ✓" else ""}",
                    onClick = { rewardCapSeconds = secs },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(7.dp))
            }
            // This saves only the reward cap, so mode and limit edits stay unsaved.
            GoldenPillButton(
                text = "保存奖励上限",
                onClick = { onSaveRewardCap(rewardCapSeconds) },
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // This saves mode, limit and reward cap together, even when a daily limit is unused
        // because the mode is BLOCKED.
        GoldenPillButton(
            text = "保存设置",
            onClick = { onSaveAll(mode, limitSeconds, rewardCapSeconds) },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
