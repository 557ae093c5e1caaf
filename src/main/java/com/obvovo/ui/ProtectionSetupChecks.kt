package com.obvovo.ui

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.obvovo.diagnostic.AccessibilityDiagnostics

// Checks and openers shared by onboarding and the protection setup screen. The first two are plain
// until the protection issue gives them their full form (BlockService's own entry in the system
// list, and the disclosure page shown before the settings).
fun isAccessibilityServiceEnabled(context: Context): Boolean = AccessibilityDiagnostics.systemEnabled(context)

fun openAccessibilityDisclosure(context: Context) {
    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * 读取系统的电池优化免除状态（[PowerManager.isIgnoringBatteryOptimizations]）。
 *
 * 返回 `true` = 系统已免除电池优化；`false` = 未免除或无法读取。
 */
fun isBatteryUnrestricted(context: Context): Boolean {
    return try {
        // If the service is missing, this cast throws. The catch below then turns that into
        // `false`, so the card shows unrestricted only when the system confirms it.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(context.packageName)
    } catch (_: Throwable) {
        // 系统服务不可用 → 状态未知，按未免除处理。
        false
    }
}
