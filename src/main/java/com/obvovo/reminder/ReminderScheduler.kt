package com.obvovo.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * Schedules a single reminder, isolated to one PendingIntent per id.
 *
 * Exactness: exact alarms are used when the system allows them, otherwise an
 * inexact alarm is set instead. Scheduling failures are logged rather than
 * thrown; the limitation is surfaced via [exactAllowed] / [accuracyNote].
 */
object ReminderScheduler {
    private const val TAG = "ReminderScheduler"

    fun alarmManager(context: Context): AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    fun exactAllowed(context: Context): Boolean {
        // Before Android 12 there is no exact-alarm permission to check, so exact alarms are
        // treated as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val am = alarmManager(context)
        // If the query throws, this reports false, so schedule falls back to the inexact alarm.
        return runCatching { am.canScheduleExactAlarms() }.getOrDefault(false)
    }

    fun accuracyNote(context: Context): String =
        if (exactAllowed(context)) "到点提醒（系统允许精确定时）"
        else "到点提醒（系统可能延后几分钟）"

    private fun pendingIntent(context: Context, reminder: Reminder): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "com.obvovo.reminder.FIRE"
            putExtra("reminder_id", reminder.id)
        }
        // The request code comes from the id, so each reminder maps to one PendingIntent.
        // FLAG_UPDATE_CURRENT makes rescheduling an id replace its alarm instead of adding a
        // second one. cancel rebuilds this same intent so it matches.
        return PendingIntent.getBroadcast(
            context,
            ReminderPolicy.requestCode(reminder.id),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    fun schedule(context: Context, reminder: Reminder) {
        // Reminders whose status the policy rejects get no alarm at all.
        if (!ReminderPolicy.shouldSchedule(reminder.status)) return
        val am = alarmManager(context)
        val pi = pendingIntent(context, reminder)
        val triggerAt = reminder.atMillis
        val exact = exactAllowed(context)
        // Errors from AlarmManager are captured here and never thrown to the caller.
        val result = runCatching {
            if (exact) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
            }
        }
        // The trace is written even when setting the alarm failed; in that case "
        // FAILED:<message>" is appended after exact=.
        ReminderTrace.emit(
            ReminderTrace.SCHEDULED_TRIGGER_TIME,
            reminder.id,
            triggerAt,
            "exact=$exact${if (result.isFailure) " FAILED:${result.exceptionOrNull()?.message}" else ""}"
        )
        if (result.isFailure) {
            Log.w(TAG, "无法挂载提醒 ${reminder.id}: ${result.exceptionOrNull()?.message}")
        }
    }

    fun cancel(context: Context, reminder: Reminder) {
        runCatching { alarmManager(context).cancel(pendingIntent(context, reminder)) }
            .onFailure { Log.w(TAG, "取消提醒失败 ${reminder.id}: ${it.message}") }
    }

    /**
     * Reconciles all saved reminders with the alarm system. Reminders the policy
     * marks for expiry are stored as EXPIRED and their notifications cleared;
     * the ones it marks for scheduling are (re)scheduled.
     */
    fun rescheduleAll(context: Context, now: Long = System.currentTimeMillis()): ReminderReschedulePlan {
        val all = ReminderStore.all(context)
        // An empty store returns an empty plan without reading the policy or writing storage.
        if (all.isEmpty()) return ReminderReschedulePlan(emptyList(), emptyList(), emptyList())
        val plan = ReminderPolicy.reschedulePlan(all, now)

        if (plan.toExpire.isNotEmpty()) {
            val expiredIds = plan.toExpire.map { it.id }.toSet()
            // Expired reminders are rewritten together in one replaceAll with settledAt = now; all
            // other entries stay unchanged.
            val next = all.map { r ->
                if (r.id in expiredIds) r.copy(status = ReminderStatus.EXPIRED, settledAt = now) else r
            }
            ReminderStore.replaceAll(context, next)
            plan.toExpire.forEach { ReminderReceiver.cancelNotification(context, it.id) }
        }

        // schedule checks shouldSchedule again, so a reminder in this list can still be skipped.
        plan.toSchedule.forEach { schedule(context, it) }
        return plan
    }

    /** Cancels the alarm and the notification for a reminder. */
    fun dispose(context: Context, reminder: Reminder) {
        cancel(context, reminder)
        ReminderReceiver.cancelNotification(context, reminder.id)
    }
}
