/*
 * Builds the battery optimization card for a column: a status item driven by the
 * batteryUnrestricted flag, and a button that opens the battery settings. This code only reads the
 * flag and never writes it. The status reflects that flag alone, so the card has no manual confirm
 * step.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.protection.OemSupport

@Composable
internal fun ColumnScope.BatterySetupContent(
    context: Context,
    batteryUnrestricted: MutableState<Boolean>,
) {
            // SYSTEM_OK is used when the flag is true, and SYSTEM_MISSING when it is false.
            SetupItem(
                title = "电池优化豁免",
                state = if (batteryUnrestricted.value) SetupState.SYSTEM_OK else SetupState.SYSTEM_MISSING,
                okText = "已豁免",
                missingText = "受电池优化限制",
                body =
                    if (OemSupport.isVivoFamily) {
                        "vivo / iQOO 手机：设置 → 电池 → 后台耗电管理 → MyTime → 允许后台耗电。实测：改为「允许后台耗电」后，MyTime 的无障碍保护在后台存活时间明显延长。"
                    } else if (OemSupport.isXiaomiFamily) {
                        "小米/Redmi 手机：省电策略建议选择「无限制」。系统会限制后台 App，可能延迟保护恢复。"
                    } else {
                        "建议允许 MyTime 在后台不受电池优化限制，保证清理后台后保护尽快恢复。"
                    },
                stateNote =
                    if (!batteryUnrestricted.value) {
                        // A note appears only when the app is still restricted on vivo or Xiaomi
                        // phones. Other brands, and any unrestricted state, get null.
                        if (OemSupport.isVivoFamily) {
                            "系统检测到 MyTime 仍受后台耗电管理；vivo 的具体档位（智能控制/允许）无法读取，请手动确认。"
                        } else if (OemSupport.isXiaomiFamily) {
                            "系统检测到 MyTime 仍受电池优化管理；OEM 的具体档位（无限制/智能）无法读取，请手动确认。"
                        } else {
                            null
                        }
                    } else {
                        null
                    },
            )

            Spacer(Modifier.height(8.dp))
            val onOpen = remember(context) {
                {
                    // Passes the battery settings intent and then the app-details intent to
                    // startSafely, in that order.
                    OemSupport.startSafely(
                        context,
                        OemSupport.batterySettingsIntent(context),
                        OemSupport.appDetailsIntent(context),
                    )
                }
            }
            PrimaryAction("去设置", { onOpen() })
}
