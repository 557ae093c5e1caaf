/*
 * Shows the protection status tab and re-reads protection health each time the host comes back to
 * the foreground. rememberResumeTick counts ON_RESUME events after the one already under way when
 * it starts observing. ProtectionHealthScreen keys its single ProtectionHealthReader read on that
 * count, so a return from system settings triggers a fresh read. It then maps the result to a
 * label and a SetupState, and offers the enable action only while the service is off.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.obvovo.protection.ProtectionHealthReader
import com.obvovo.protection.ProtectionHealthStatus

/** Goes up by one each time the host activity resumes (e.g. back from system settings). */
@Composable
fun rememberResumeTick(): Int {
    // Kept across recompositions; it starts at 0 and only the observer below raises it.
    val tick = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new owner disposes the old observer and sets up a new one, with
    // catchUp worked out again for that owner.
    DisposableEffect(lifecycle) {
        // An observer added to a resumed host is sent ON_RESUME at once; that is the entry the caller has
        // just read for, so it does not count.
        var catchUp = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) if (catchUp) catchUp = false else tick.intValue += 1
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Reading intValue here makes the caller recompose on each increment, which is what lets it
    // key work on the returned number.
    return tick.intValue
}

/** The 状态 tab: the protection status from [ProtectionHealthReader], re-read on every resume. */
@Composable
fun ProtectionHealthScreen(navigate: (String) -> Unit) {
    val context = LocalContext.current
    val tick = rememberResumeTick()
    // Runs the read once per tick value: once on first composition, then again after each counted
    // resume, e.g. tick 0 → 1 on return from settings.
    val health = remember(tick) { ProtectionHealthReader.read(context) }
    // The branches are checked in order, so isUserHealthy wins over any status; a HEALTHY status
    // without it gets the suspected-stop label. Any status not named here falls to the not-enabled
    // label.
    val (label, state) = when {
        health.isUserHealthy -> "保护运行中" to SetupState.SYSTEM_OK
        health.status == ProtectionHealthStatus.HEALTHY -> "事件通道疑似停止" to SetupState.NEED_CONFIRM
        health.status == ProtectionHealthStatus.INITIALIZING -> "正在连接" to SetupState.NEED_CONFIRM
        health.status == ProtectionHealthStatus.ENABLED_NOT_CONNECTED -> "已开启但未连接" to SetupState.SYSTEM_MISSING
        health.status == ProtectionHealthStatus.UNKNOWN -> "状态未知" to SetupState.NEED_CONFIRM
        else -> "未开启" to SetupState.SYSTEM_MISSING
    }
    MyTimePage {
        ScreenHeader("状态", "时间保护是否在正常工作")
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            // okText and missingText get the same label, so the text shown does not depend on
            // which one SetupItem picks for the state.
            SetupItem(
                title = "无障碍保护",
                state = state,
                okText = label,
                missingText = label,
                body = if (health.serviceEnabled) "无障碍服务已在系统设置中开启。" else "需要在系统设置中开启 MyTime 的无障碍服务，保护才能生效。",
                stateNote = health.lastError?.let { "最近错误：$it" },
            )
            // The button goes through openAccessibilityDisclosure, which shows the disclosure
            // dialog before opening settings until it has been accepted once.
            if (!health.serviceEnabled) {
                Spacer(Modifier.height(8.dp))
                PrimaryAction("去开启", { openAccessibilityDisclosure(context) }, Modifier.fillMaxWidth())
            }
        }
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            MineRow("保护设置", "无障碍、自启动、电池优化等稳定性设置") { navigate("protection_setup") }
            MineRow("设置", "规则与应用设置") { navigate("settings") }
        }
        Spacer(Modifier.height(80.dp))
    }
}
