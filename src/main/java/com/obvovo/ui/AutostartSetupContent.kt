/*
 * Builds the autostart setup card for a column: a status item, a button that opens the autostart
 * settings screen for the phone's brand, and a button to confirm by hand. The card's status and
 * the confirm button both depend only on autostartConfirmedAt, read as a timestamp where any value
 * above zero means confirmed. Tapping the confirm button writes the time to ProtectionPrefs, then
 * sets the shared state, so the card recomposes in its confirmed form.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.protection.OemSupport
import com.obvovo.protection.ProtectionPrefs

@Composable
internal fun ColumnScope.AutostartSetupContent(
    autostartConfirmedAt: MutableState<Long>,
    context: Context,
) {
            // The status and note come from the stored timestamp, never from a system check. For
            // example, 0 gives NEED_CONFIRM and no note, while a positive time gives
            // USER_CONFIRMED with that time formatted.
            SetupItem(
                title = "后台自启动",
                state = if (autostartConfirmedAt.value > 0L) SetupState.USER_CONFIRMED else SetupState.NEED_CONFIRM,
                okText = "已确认",
                missingText = "需要确认",
                body =
                    if (OemSupport.isXiaomiFamily) {
                        "小米/Redmi 手机：设置 → 应用管理 → MyTime → 自启动。开启后，清理后台或重启手机后 MyTime 的保护恢复明显更快、更可靠。"
                    } else if (OemSupport.isVivoFamily) {
                        "vivo / iQOO 手机：i 管家 → 应用管理 → 权限管理 → 自启动，把 MyTime 设为允许。vivo 系统的省电策略比较积极，不开启时无障碍保护可能被系统自动关闭。"
                    } else if (OemSupport.isOppoFamily) {
                        "OPPO / realme / 一加手机：设置 → 应用管理 → MyTime → 允许自启动与关联启动。"
                    } else {
                        "建议允许 MyTime 自启动 / 后台运行。开启后，清理后台或重启后保护恢复更快、更可靠。"
                    },
                stateNote =
                    if (autostartConfirmedAt.value > 0L) {
                        "你已确认完成（${formatConfirmTime(autostartConfirmedAt.value)}）"
                    } else {
                        null
                    },
            )

            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keyed on context, so the click lambda is rebuilt only when the context changes.
                val onSetup = remember(context) {
                    { context.startActivity(OemSupport.autostartIntent(context)) }
                }
                PrimaryAction("去设置", onSetup, modifier = Modifier.weight(1f))

                // Once a time is stored, the confirm button goes away and the settings button
                // fills the row.
                if (!(autostartConfirmedAt.value > 0L)) {
                    val onConfirm = remember(context) {
                        {
                            // The time is saved before the in-memory state changes, so the stored
                            // value is in place before the card redraws.
                            ProtectionPrefs.setAutostartConfirmed(context, System.currentTimeMillis())
                            autostartConfirmedAt.value = System.currentTimeMillis()
                        }
                    }
                    GoldenPillButton(
                        text = "我已完成",
                        onClick = onConfirm,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            // Only Xiaomi-family phones get this fallback hint, placed under the buttons.
            if (OemSupport.isXiaomiFamily) {
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "如果按钮没能直接打开自启动管理，请在「应用信息」里找到「自启动」开关。",
                    style = MyTimeText.caption,
                )
            }
}
