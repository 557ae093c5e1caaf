package com.obvovo.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import com.obvovo.protection.ProtectionHealthReader
import com.obvovo.protection.ProtectionPrefs

// Checks and openers shared by onboarding and the protection setup screen.

/** True only when this app's own BlockService is in the system's enabled list. */
fun isAccessibilityServiceEnabled(context: Context): Boolean = ProtectionHealthReader.read(context).serviceEnabled

/**
 * Shows the prominent disclosure until the user has accepted it once, records the acceptance in
 * [ProtectionPrefs], then opens Settings › Accessibility. Declining opens nothing.
 */
fun openAccessibilityDisclosure(context: Context) {
    if (ProtectionPrefs.accessibilityDisclosureAcceptedAt(context) > 0L) {
        openAccessibilitySettings(context)
        return
    }
    val activity = context.findActivity() ?: return
    AlertDialog.Builder(activity)
        .setTitle("无障碍服务使用说明")
        .setMessage(
            "MyTime 使用无障碍服务识别当前前台 App，用于对你选择的受保护 App 计时，并在可用时间用完时显示时间保护页面。\n\n" +
                "MyTime 只读取前台 App 的包名和窗口信息，不读取输入内容，不收集个人信息，这些数据只在本机使用，不会上传。\n\n" +
                "同意后将打开系统无障碍设置，请找到 MyTime 并开启。",
        )
        .setPositiveButton("同意并前往开启") { _, _ ->
            ProtectionPrefs.setAccessibilityDisclosureAccepted(context, System.currentTimeMillis())
            openAccessibilitySettings(context)
        }
        .setNegativeButton("暂不开启", null)
        .show()
}

private fun openAccessibilitySettings(context: Context) {
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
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
