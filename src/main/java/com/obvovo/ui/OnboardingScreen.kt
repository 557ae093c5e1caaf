/*
 * Drives a six-step onboarding flow, showing progress, a per-step body and a primary action, with
 * a back link on the middle steps. The current step index is saved to protection preferences so
 * the flow resumes where it stopped. Selected apps and the daily limit are read from the wallet
 * store's UI state, which recomposes the screen when the store changes. Accessibility and battery
 * states are re-read when the step or the caller's refresh tick changes. The battery helper tries
 * the manufacturer's battery intent first and falls back to the app details screen.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.AppSelectorActivity
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.protection.OemSupport
import com.obvovo.protection.ProtectionPrefs
import java.time.LocalDate

@Composable
fun OnboardingScreen(onFinish: () -> Unit, refreshTick: Int = 0) {
    val context = LocalContext.current
    // The provider is called once per composition lifetime with the application context, so the
    // store is not tied to this screen's context.
    val walletStore = remember { ProductionWalletStoreProvider.get(context.applicationContext) }
    // The body reads selected packages and the daily rule from this state, so saves made by the
    // step bodies or the app selector appear here without manual refresh.
    val moneyState by walletStore.uiState.collectAsState()
    // Starts from the saved step, so reopening the screen resumes mid-flow instead of restarting
    // at the welcome step.
    var step by remember { mutableIntStateOf(ProtectionPrefs.onboardingStep(context)) }
    // These initial checks run only once; the effect below keeps them current after the user
    // returns from system settings.
    var accessibilityEnabled by remember { mutableStateOf(isAccessibilityServiceEnabled(context)) }
    var batteryUnrestricted by remember { mutableStateOf(isBatteryUnrestricted(context)) }
    // Re-check permission states and persist the current step on refresh or step change.
    LaunchedEffect(refreshTick, step) {
        accessibilityEnabled = isAccessibilityServiceEnabled(context)
        batteryUnrestricted = isBatteryUnrestricted(context)
        // Saving here on every step change is what lets the initial read above restore progress.
        ProtectionPrefs.setOnboardingStep(context, step)
    }
    MyTimePage(background = MyTimeColors.pageBackground) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Steps are zero-based, so step 2 shows "3 / 6" and a bar filled to 0.5.
            Text("${step + 1} / 6", style = MyTimeText.caption)
            Spacer(Modifier.height(1.dp))
            LinearProgressIndicator(
                progress = { (step + 1).toFloat() / 6f },
                modifier = Modifier.fillMaxWidth().height(6.dp),
                color = MyTimeColors.primary,
                trackColor = MyTimeColors.cardBorder
            )
        }
        Spacer(Modifier.height(24.dp))
        // Indices 0 to 4 each have a body; 5, or any larger saved value, falls to the finish
        // summary.
        when (step) {
            0 -> WelcomeStep()
            1 -> ChooseAppsStep(moneyState.protectedPackages.size) {
                context.startActivity(Intent(context, AppSelectorActivity::class.java))
            }
            // The highlighted option is the limit the rule returns for today's date.
            2 -> DailyLimitStep(walletStore, moneyState.dailyRule.limitMinutes(LocalDate.now()))
            3 -> AccessibilityStep(accessibilityEnabled) { openAccessibilityDisclosure(context) }
            4 -> StabilityStep(batteryUnrestricted) { openBatterySettings(context) }
            else -> FinishStep(moneyState.protectedPackages.size, moneyState.dailyRule.limitMinutes(LocalDate.now()), accessibilityEnabled)
        }
        Spacer(Modifier.height(24.dp))
        when (step) {
            0 -> PrimaryAction("开始设置", { step = 1 }, Modifier.fillMaxWidth())
            1 -> PrimaryAction("继续", {
                // Moving on needs at least one protected app; with none, the tap does nothing and
                // the warning below explains why.
                if (moneyState.protectedPackages.isNotEmpty()) step = 2
            }, Modifier.fillMaxWidth())
            2 -> PrimaryAction("继续", { step = 3 }, Modifier.fillMaxWidth())
            3 -> {
                PrimaryAction(if (accessibilityEnabled) "下一步" else "去开启保护", {
                    // Until accessibility is reported enabled, the button opens the disclosure
                    // flow instead of advancing.
                    if (accessibilityEnabled) step = 4 else openAccessibilityDisclosure(context)
                }, Modifier.fillMaxWidth())
            }
            // Battery setup is optional, so this step advances regardless of its state.
            4 -> PrimaryAction("下一步", { step = 5 }, Modifier.fillMaxWidth())
            else -> PrimaryAction("进入 MyTime", onFinish, Modifier.fillMaxWidth())
        }
        if (step == 1 && moneyState.protectedPackages.isEmpty()) {
            Text("至少选择 1 个 App", color = MyTimeColors.warning, style = MyTimeText.caption)
        }
        // Hidden on step 0, where going back would give -1, and on the final step.
        if (step in 1..4) {
            Spacer(Modifier.height(8.dp))
            GoldenTextAction("‹ 上一步", { step -= 1 })
        }
        Spacer(Modifier.height(28.dp))
    }
}

@Composable
private fun WelcomeStep() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        BrandBadge()
        Spacer(Modifier.height(18.dp))
        ScreenHeader("把时间，还给自己。")
        Spacer(Modifier.height(10.dp))
        Text(
            "少一点无意识刷手机，\n把时间留给真正重要的事情。",
            style = MyTimeText.cardBody
        )
    }
}

@Composable
private fun ChooseAppsStep(count: Int, onOpen: () -> Unit) {
    ScreenHeader("选择想减少使用的 App", "以后可以随时修改")
    Spacer(Modifier.height(16.dp))
    GoldenCard {
        // Zero gets its own wording instead of "0 apps selected".
        Text(if (count == 0) "还没有选择 App" else "已选择 $count 个 App", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(8.dp))
            Text("选择后可以随时修改。", style = MyTimeText.cardBody)
        Spacer(Modifier.height(12.dp))
        GoldenPillButton("选择 App", onOpen)
    }
}

@Composable
private fun DailyLimitStep(store: ProductionWalletStore, current: Int) {
    ScreenHeader("每天想给自己多少时间？")
    Spacer(Modifier.height(16.dp))
    GoldenCard {
        // Each option stores seconds, so 90 minutes saves 5400; the checkmark moves once the
        // store's state reflects the new limit.
        listOf(30, 60, 90, 120).forEach { minutes ->
            GoldenPillButton(
                "${minutes}分钟" + if (current == minutes) "  ✓" else "",
                { store.saveMaxAvailableSeconds(minutes * 60L) },
                Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(7.dp))
        }
        Text("你可以通过“赚时间”增加今天的可用时间。", style = MyTimeText.caption)
    }
}

@Composable
private fun AccessibilityStep(enabled: Boolean, onOpen: () -> Unit) {
    ScreenHeader("开启无障碍保护")
    Spacer(Modifier.height(16.dp))
    GoldenCard {
        Text(if (enabled) "● 无障碍权限已开启" else "○ 无障碍权限未开启", color = if (enabled) MyTimeColors.positive else MyTimeColors.warning, style = MyTimeText.cardTitle)
        Spacer(Modifier.height(8.dp))
        Text(
            "MyTime 需要无障碍权限来识别正在使用的 App，\n并在可用时间结束后及时执行保护。",
            style = MyTimeText.cardBody
        )
        Spacer(Modifier.height(12.dp))
        // Shown in both states so the user can revisit settings after enabling; only the label
        // changes.
        GoldenPillButton(if (enabled) "查看无障碍设置" else "去开启无障碍权限", onOpen)
    }
}

@Composable
private fun StabilityStep(batteryUnrestricted: Boolean, onOpen: () -> Unit) {
    ScreenHeader("让 MyTime 更稳定")
    Spacer(Modifier.height(16.dp))
    // The whole card and the button share the same handler, so tapping anywhere in the card opens
    // settings.
    GoldenCard(modifier = Modifier.clickable(onClick = onOpen)) {
        Text("建议设置", color = MyTimeColors.warning, style = MyTimeText.cardTitle)
        Text("电池优化 / 自启动 / 后台运行 / 最近任务锁定", style = MyTimeText.caption)
        Spacer(Modifier.height(8.dp))
        Text(oemStabilityGuidance(), style = MyTimeText.caption)
        Spacer(Modifier.height(12.dp))
        GoldenPillButton("去设置", onOpen)
        Spacer(Modifier.height(6.dp))
        Text("这些设置不会阻止你完成引导，也可以稍后设置。", style = MyTimeText.caption)
    }
}

/**
 * Compares the device manufacturer against a few names, ignoring case, and returns settings-path
 * hints for that family; any other maker gets generic advice.
 */
private fun oemStabilityGuidance(): String {
    val maker = Build.MANUFACTURER
    return when {
        maker.equals("Xiaomi", true) || maker.equals("Redmi", true) ->
            "小米/Redmi：应用信息 → 自启动；电池 → 省电策略 → 无限制。"
        maker.equals("OPPO", true) || maker.equals("realme", true) || maker.equals("OnePlus", true) ->
            "OPPO/realme/OnePlus：应用信息 → 电池，允许后台运行；自启动名称可能略有不同。"
        maker.equals("vivo", true) || maker.equals("iQOO", true) ->
            "vivo/iQOO：应用管理 → MyTime → 自启动与后台耗电管理。"
        maker.equals("samsung", true) ->
            "Samsung：应用信息 → 电池 → 不受限制；自启动名称可能略有不同。"
        else -> "不同系统版本名称可能略有不同，可在应用信息中的电池/后台设置里确认。"
    }
}

/**
 * Logs the chosen intent's action, or "component" when it has none, so failed launches can be
 * traced.
 */
private fun openBatterySettings(context: Context) {
    val primary = OemSupport.batteryOptimizationIntent(context)
    Log.i("Onboarding", "battery settings intent=${primary.action ?: "component"} component=${primary.component}")
    // The app details intent is passed as the fallback; the false result, which the code treats as
    // both launches failing, only leads to an error log, and the user stays on the step.
    OemSupport.startSafely(context, primary, OemSupport.appDetailsIntent(context))
        .takeIf { !it }
        ?.let { Log.e("Onboarding", "battery settings launch failed") }
}

@Composable
private fun FinishStep(appCount: Int, minutes: Int, accessibilityEnabled: Boolean) {
    ScreenHeader("设置完成")
    Spacer(Modifier.height(10.dp))
    Text("从今天开始，\n把时间花在更重要的事情上。", style = MyTimeText.cardBody)
    Spacer(Modifier.height(16.dp))
    GoldenCard {
        Text("已保护 $appCount 个 App", style = MyTimeText.cardBody)
        Text("每日基础时间 $minutes 分钟", style = MyTimeText.cardBody)
        Text("保护状态：${if (accessibilityEnabled) "正常" else "需要检查"}", style = MyTimeText.cardBody)
    }
}
