/*
 * Handles broadcasts that fire, snooze or complete one reminder, named by the id extra. Each
 * handler loads the reminder from ReminderStore and stops if it is missing. fire and snooze also
 * stop if it is terminal. Otherwise the handler writes an updated copy to the store before calling
 * the notifier or scheduler.
 */
package com.obvovo.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 用户智能提醒 — 广播入口。
 * 处理到点（置 FIRED、记录触发轨迹、发通知）与通知动作（完成 / 稍后）。
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_FIRE = "com.obvovo.reminder.FIRE"
        const val ACTION_COMPLETE = "com.obvovo.reminder.COMPLETE"
        const val ACTION_SNOOZE = "com.obvovo.reminder.SNOOZE"

        const val EXTRA_ID = "reminder_id"

        /** 取消一条提醒的通知。薄委托到 [ReminderNotifier]。 */
        fun cancelNotification(context: Context, reminderId: String) =
            ReminderNotifier.cancelNotification(context, reminderId)

    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents without the id extra are dropped. Unknown actions fall through the when and do
        // nothing.
        val id = intent.getStringExtra(EXTRA_ID) ?: return
        val appCtx = context.applicationContext
        // One timestamp is taken per broadcast and passed to whichever handler runs.
        val now = System.currentTimeMillis()
        when (intent.action) {
            ACTION_FIRE -> onFire(appCtx, id, now)
            ACTION_SNOOZE -> onSnooze(appCtx, id, now)
            ACTION_COMPLETE -> onComplete(appCtx, id, now)
        }
    }

    /** 到点：置 FIRED（记 firedAt）、记录触发轨迹、发通知。不改 atMillis。 */
    private fun onFire(context: Context, id: String, now: Long) {
        val r = ReminderStore.find(context, id) ?: return
        // A late alarm for a completed, dismissed or expired reminder does not revive it.
        if (r.isTerminal) return
        // ReminderPolicy.isTerminal does not count FIRED, so a fired reminder can still be snoozed
        // or completed.
        val firedAt = r.copy(status = ReminderStatus.FIRED, firedAt = now)
        ReminderStore.upsert(context, firedAt)
        ReminderTrace.emit("ACTUAL_TRIGGER_TIME", id, now)
        ReminderNotifier.notify(context, firedAt)
    }

    /** 稍后：一次性顺延 [ReminderPolicy.SNOOZE_MINUTES] 分钟，并重新排程。 */
    private fun onSnooze(context: Context, id: String, now: Long) {
        val r = ReminderStore.find(context, id) ?: return
        if (r.isTerminal) return
        // The new time counts from the tap, not the old time. Tapping at 10:03 on a 10:00 reminder
        // gives 10:13. snoozeCount grows with no limit checked here.
        val snoozed = r.copy(
            atMillis = ReminderPolicy.snoozeUntil(now),
            status = ReminderStatus.SCHEDULED,
            snoozeCount = r.snoozeCount + 1
        )
        ReminderStore.upsert(context, snoozed)
        // The shown notification is removed before the new alarm is set.
        ReminderNotifier.cancelNotification(context, id)
        ReminderScheduler.schedule(context, snoozed)
    }

    /** 完成：清掉通知；未终态的条目置 COMPLETED。 */
    private fun onComplete(context: Context, id: String, now: Long) {
        val r = ReminderStore.find(context, id) ?: return
        // The notification is cancelled even for terminal reminders, so a leftover notification is
        // cleared.
        ReminderNotifier.cancelNotification(context, id)
        if (r.isTerminal) return
        val done = r.copy(status = ReminderStatus.COMPLETED, settledAt = now)
        ReminderStore.upsert(context, done)
    }
}
