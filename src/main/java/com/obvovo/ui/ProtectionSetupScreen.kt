/*
 * Renders the protection settings page as a stack of cards, each opening a system or vendor
 * settings screen when tapped, plus helpers for a single status row and for timestamp formatting.
 * The screen keeps four remembered state holders seeded on first composition. A LaunchedEffect
 * keyed on refreshTick re-reads three of them, so callers bump the tick to refresh the shown
 * status. Card bodies receive these holders and render through SetupItem, which maps a SetupState
 * to status text and dot color. The vivo card and the onboarding reset button appear only when
 * OemSupport.isVivoFamily or BuildConfig.DEBUG holds.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.BuildConfig
import com.obvovo.protection.OemSupport
import com.obvovo.protection.ProtectionPrefs
import java.time.Instant
import java.time.ZoneId

@Composable
fun ProtectionSetupScreen(onBack: () -> Unit, refreshTick: Int = 0) {
    val context = LocalContext.current
    // remember keeps each holder across recompositions, but its initializer runs only on first
    // composition, so later changes in system settings reach the page only through the
    // LaunchedEffect below.
    val accessibilityOn = remember { mutableStateOf(isAccessibilityServiceEnabled(context)) }
    val batteryUnrestricted = remember { mutableStateOf(isBatteryUnrestricted(context)) }
    val autostartConfirmedAt = remember { mutableStateOf(ProtectionPrefs.autostartConfirmedAt(context)) }
    // Seeded once here and left out of the refresh below; it changes only through writes to this
    // holder, which is passed into FloatingCapsuleSetupContent.
    val floatingCapsuleEnabled = remember {
        mutableStateOf(ProtectionPrefs.floatingCapsuleEnabled(context))
    }

    // Re-read on entry and whenever `refreshTick` changes, so the system checks
    // and the user's confirmed autostart time are up to date.
    LaunchedEffect(refreshTick) {
        // The effect also runs on first entry, repeating the initial reads; each new refreshTick
        // value cancels the running effect and starts it again.
        accessibilityOn.value = isAccessibilityServiceEnabled(context)
        batteryUnrestricted.value = isBatteryUnrestricted(context)
        autostartConfirmedAt.value = ProtectionPrefs.autostartConfirmedAt(context)
    }

    MyTimePage(background = MyTimeColors.pageBackgroundPlain) {
        GoldenTextAction(text = "‹ 返回", onClick = onBack)
        ScreenHeader(title = "保护设置", subtitle = "无障碍是必须设置，其他项目用于提升后台稳定性")

        Spacer(Modifier.height(16.dp))

        // ─── 编号 0：悬浮时间胶囊 ───
        SectionTitle(text = "悬浮时间胶囊")
        Spacer(Modifier.height(6.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            // FloatingCapsuleSetupContent yields something callable with the card's scope, and
            // invoke(this) runs it inside the GoldenCard content.
            FloatingCapsuleSetupContent(context, floatingCapsuleEnabled).invoke(this)
        }

        Spacer(Modifier.height(16.dp))

        // ─── 编号 1：无障碍保护（必须开启）───
        SectionTitle(text = "① 无障碍保护 · 必须开启")
        Spacer(Modifier.height(6.dp))
        GoldenCard(
            modifier = Modifier.clickable { openAccessibilityDisclosure(context) },
            color = MyTimeColors.cardOnPlain,
        ) {
            AccessibilitySetupContent(context, accessibilityOn).invoke(this)
        }

        Spacer(Modifier.height(16.dp))

        // ─── 编号 2：后台自启动 ───
        SectionTitle(text = "② 后台自启动 · 建议开启")
        Spacer(Modifier.height(6.dp))
        GoldenCard(
            modifier = Modifier.clickable {
                // 打开自启管理页；失败时改为打开系统「应用详情」。
                try {
                    // Only an exception from this first attempt leads to the app details page;
                    // catching Throwable covers failures in building the intent as well as in
                    // starting it.
                    OemSupport.startSafely(context, OemSupport.autostartIntent(context))
                } catch (_: Throwable) {
                    OemSupport.startSafely(context, OemSupport.appDetailsIntent(context))
                }
            },
            color = MyTimeColors.cardOnPlain,
        ) {
            AutostartSetupContent(
                autostartConfirmedAt = autostartConfirmedAt,
                context = context,
            )
        }

        Spacer(Modifier.height(16.dp))

        // ─── 编号 3：电池优化 ───
        SectionTitle(text = "③ 电池优化 · 建议开启")
        Spacer(Modifier.height(6.dp))
        GoldenCard(
            modifier = Modifier.clickable {
                // Targets the standard per-app details screen, addressed by a URI of the form
                // package: followed by this app's package name.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .apply { data = Uri.parse("package:" + context.packageName) }
                context.startActivity(intent)
            },
            color = MyTimeColors.cardOnPlain,
        ) {
            BatterySetupContent(context, batteryUnrestricted)
        }

        Spacer(Modifier.height(16.dp))

        // ─── 编号 4：最近任务锁定 ───
        SectionTitle(text = "④ 最近任务锁定 · 建议开启")
        Spacer(Modifier.height(6.dp))
        GoldenCard(
            modifier = Modifier.clickable {
                // Recents lock state has no readable source, so the card just opens the app
                // details screen and shows fixed advice.
                context.startActivity(OemSupport.appDetailsIntent(context))
            },
            color = MyTimeColors.cardOnPlain,
        ) {
            // 最近任务锁定状态无法读取，入口为系统「应用详情」，由用户自行在厂商页操作。
            RecentTaskLockCardContent()
        }

        // Section ⑤ appears only on devices that `OemSupport.isVivoFamily` reports, so the other
        // devices see numbering stop at ④.
        if (OemSupport.isVivoFamily) {
            Spacer(Modifier.height(16.dp))

            SectionTitle(text = "⑤ vivo / iQOO 稳定性 · 强烈建议")
            Spacer(Modifier.height(6.dp))
            GoldenCard(
                modifier = Modifier.clickable {
                    // 打开 vivo 后台高耗电管理页。
                    runCatching { context.startActivity(OemSupport.vivoBackgroundManagerIntent(context)) }
                        .onFailure { context.startActivity(OemSupport.appDetailsIntent(context)) }
                },
                color = MyTimeColors.cardOnPlain,
            ) {
                VivoStabilitySetupContent(context).invoke(this)
            }
        }

        Spacer(Modifier.height(20.dp))

        // 总结说明
        Text(
            text = "说明：只有无障碍属于保护必需项；电池优化、自启动和最近任务锁定都是可选建议。后台自启动与最近任务锁定安卓没有公开接口可读取，只能由你确认或按建议设置，页面不会伪造系统状态。",
            style = MyTimeText.caption,
        )

        // debug 调试入口：重新进入首次引导。仅 debug 包可见。
        if (BuildConfig.DEBUG) {
            Spacer(Modifier.height(18.dp))
            // Starts OnboardingActivity with the boolean extra reset_onboarding set to true.
            TextButton(
                onClick = {
                    context.startActivity(
                        Intent(context, OnboardingActivity::class.java)
                            .putExtra("reset_onboarding", true),
                    )
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                OnboardingResetLabel()
            }
        }

        // 底部留白
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * 设置卡片内的单行条目：色点 + 标题 + 右侧状态文本 + 说明 + 可选补充说明。
 *
 * - [SetupState.SYSTEM_OK] → okText（正向色点）
 * - [SetupState.SYSTEM_MISSING] → missingText（负向色点）
 * - [SetupState.USER_CONFIRMED] → okText（品牌色点）
 * - [SetupState.NEED_CONFIRM] / [SetupState.ADVICE] → missingText（警示色点）
 *
 * 仅承担渲染职责，不持有任何状态 / 不调系统 API。
 */
@Composable
internal fun SetupItem(
    title: String,
    state: SetupState,
    okText: String,
    missingText: String,
    body: String,
    stateNote: String? = null,
) {
    // This when has no else branch, so a new SetupState value must be mapped here and in the color
    // mapping below before the code compiles.
    val statusText = when (state) {
        SetupState.SYSTEM_OK -> okText
        SetupState.SYSTEM_MISSING -> missingText
        SetupState.USER_CONFIRMED -> okText
        SetupState.NEED_CONFIRM, SetupState.ADVICE -> missingText
    }
    val statusColor = when (state) {
        SetupState.SYSTEM_OK -> MyTimeColors.positive
        SetupState.SYSTEM_MISSING -> MyTimeColors.negative
        SetupState.USER_CONFIRMED -> MyTimeColors.primary
        SetupState.NEED_CONFIRM, SetupState.ADVICE -> MyTimeColors.warning
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(statusColor = statusColor)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title column all remaining width, which keeps the status text
        // pinned to the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = MyTimeText.cardTitle)
        }
        Text(
            text = statusText,
            color = statusColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
    Spacer(Modifier.height(6.dp))
    Text(body, style = MyTimeText.caption)
    // Only null skips the note. An empty string still adds the 4dp spacer and an empty text line.
    if (stateNote != null) {
        Spacer(Modifier.height(4.dp))
        Text(
            text = stateNote,
            color = MyTimeColors.primary,
            style = MyTimeText.caption,
        )
    }
}

/** 把确认时间戳按系统时区格式化成 "MM-dd HH:mm" 便于显示。 */
internal fun formatConfirmTime(millis: Long): String {
    // The timestamp is converted in the device's current time zone. For example, millis 0 in a UTC
    // zone becomes 1970-01-01 00:00 and prints as "01-01 00:00". The year is dropped, so times
    // exactly a year apart look the same.
    val zoned = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    return String.format(
        "%02d-%02d %02d:%02d",
        zoned.monthValue,
        zoned.dayOfMonth,
        zoned.hour,
        zoned.minute,
    )
}

/** Card ④: whether MyTime is locked in recents cannot be read, so this stays advice. */
@Composable
internal fun RecentTaskLockCardContent() {
    // okText and missingText are the same string, and ADVICE always selects missingText with the
    // warning color, so this card shows the same status however the device is set up.
    SetupItem(
        title = "最近任务锁定",
        state = SetupState.ADVICE,
        okText = "建议设置",
        missingText = "建议设置",
        body = "在最近任务界面找到 MyTime，下拉或长按卡片选择「锁定」，防止一键清理时结束 MyTime 的保护。点此卡片可打开应用详情。",
    )
}

@Composable
internal fun OnboardingResetLabel() {
    Text("重新进入首次引导（调试）", style = MyTimeText.caption)
}
