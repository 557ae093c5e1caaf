/*
 * Re-registers reminders after a device boot or an update of this app. It first creates the
 * notification channels, then hands the application context to ReminderScheduler.rescheduleAll.
 */
package com.obvovo.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * 开机 / 替换自身后自动重排提醒。
 *
 * 实现要点：
 * - 收到 BOOT_COMPLETED / MY_PACKAGE_REPLACED 时，确保通知渠道存在，
 *   再交给 [ReminderScheduler.rescheduleAll] 重排；
 * - 失败只写日志（runCatching 静默）。
 */
class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // Any exception is caught and logged, so onReceive still returns normally. A failure
        // inside ensureChannels also skips the reschedule.
        runCatching {
            val appContext = context.applicationContext
            // 渠道必须存在，fire 时才能发通知。
            ReminderNotifier.ensureChannels(appContext)
            // 重排提醒。
            ReminderScheduler.rescheduleAll(appContext)
        }.onFailure { t ->
            Log.w("ReminderBootReceiver", "重排提醒失败: ${t.message}")
        }
    }
}
