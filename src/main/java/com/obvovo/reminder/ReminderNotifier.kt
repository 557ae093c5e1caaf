/*
 * Posts reminder notifications and creates the channels they go to, one channel for each
 * sound/vibrate combination, because tone and vibration belong to a channel and can't be set per
 * notification. notify first calls ensureChannels, then uses channelFor to pick a channel ID from
 * the reminder's sound and vibrate flags. It builds a notification with snooze and complete
 * broadcasts to ReminderReceiver, an optional start action and a tap intent to MainActivity.
 * Notification IDs come from ReminderPolicy.notificationId keyed on the reminder id, so
 * cancelNotification removes the same notification that notify posted.
 */
package com.obvovo.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.provider.Settings
import android.util.Log
import com.obvovo.MainActivity

/**
 * 提醒通知发布与频道管理。
 *
 * 频道按声音/震动四组合创建——Android 的提示音与震动归属于通道，运行时无法按条切换，
 * 所以把组合成一组「可枚举」的通道，发布时按该提醒的 sound/vibrate 选。
 *
 * 通知本身：标题 = 提醒文字，副标题 = 时间；操作按钮：
 *   · 稍后提醒 · 10 分钟（广播给 [ReminderReceiver]）
 *   · 完成（广播给 [ReminderReceiver]）
 *   · 开始（带「关联活动」时打开 earn 页）
 *   · 主体点击 → 打开 App 首页
 */
object ReminderNotifier {

    private const val TAG = "ReminderNotifier"
    private const val GROUP_ID = "mytime_reminders"
    private const val GROUP_NAME = "MyTime 提醒"

    /** 声音和震动的四种组合。 */
    const val CHANNEL_BOTH = "mytime_reminder_both_v2"
    const val CHANNEL_SOUND = "mytime_reminder_sound_v2"
    const val CHANNEL_VIBRATE = "mytime_reminder_vibrate_v2"
    const val CHANNEL_SILENT = "mytime_reminder_silent_v2"

    /** 按声音 / 震动开关选出对应的通道 ID。 */
    fun channelFor(sound: Boolean, vibrate: Boolean): String = when {
        // Both flags are checked first, so the single-flag branches only see one true flag; for
        // example, sound=true and vibrate=false gives CHANNEL_SOUND, and both false gives
        // CHANNEL_SILENT.
        sound && vibrate -> CHANNEL_BOTH
        sound -> CHANNEL_SOUND
        vibrate -> CHANNEL_VIBRATE
        else -> CHANNEL_SILENT
    }

    /** 幂等创建组合通道，[notify] 发布前也会调用。 */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The group is created only when it is missing, so repeated calls don't recreate it.
        if (nm.getNotificationChannelGroup(GROUP_ID) == null) {
            nm.createNotificationChannelGroup(NotificationChannelGroup(GROUP_ID, GROUP_NAME))
        }
        val defs = listOf(
            Triple(CHANNEL_BOTH, "提醒（声音 + 震动）", ChannelTone.BOTH),
            Triple(CHANNEL_SOUND, "提醒（仅声音）", ChannelTone.SOUND),
            Triple(CHANNEL_VIBRATE, "提醒（仅震动）", ChannelTone.VIBRATE),
            Triple(CHANNEL_SILENT, "提醒（静默）", ChannelTone.SILENT),
        )
        // Android keeps an existing channel's sound and vibration when createNotificationChannel
        // is called again with the same ID, so rerunning this loop is harmless but doesn't change
        // the tone of a channel that already exists.
        for ((id, name, tone) in defs) {
            val ch = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
                group = GROUP_ID
                description = "MyTime 的现实生活提醒"
                enableVibration(tone == ChannelTone.BOTH || tone == ChannelTone.VIBRATE)
                // Each tone falls into exactly one of these two branches: SILENT and VIBRATE clear
                // the sound, and BOTH and SOUND set the default notification sound.
                if (tone == ChannelTone.SILENT || tone == ChannelTone.VIBRATE) {
                    setSound(null, null)
                }
                if (tone == ChannelTone.BOTH || tone == ChannelTone.SOUND) {
                    setSound(
                        Settings.System.DEFAULT_NOTIFICATION_URI,
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    )
                }
                // No launcher badge for any reminder channel.
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** 发布一条提醒通知。 */
    fun notify(context: Context, reminder: Reminder) {
        // The channel must exist before posting, because Android doesn't show a notification sent
        // to a channel that hasn't been created.
        ensureChannels(context)
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channelId = channelFor(reminder.sound, reminder.vibrate)
        val builder = Notification.Builder(context, channelId).apply {
            setSmallIcon(android.R.drawable.ic_popup_reminder)
            setContentTitle(reminder.text)
            setContentText("${ReminderPolicy.formatTime(reminder.atMillis)} 的提醒")
            setAutoCancel(true)
            setCategory(Notification.CATEGORY_REMINDER)
            setContentIntent(openIntent(context, reminder))
            addAction(
                0, "稍后提醒 · 10 分钟",
                action(context, reminder, "com.obvovo.reminder.SNOOZE"),
            )
            addAction(
                0, "完成",
                action(context, reminder, "com.obvovo.reminder.COMPLETE"),
            )
            // 「开始」：有关联活动时提供，打开 earn 页面。
            reminder.linkedActivity?.let {
                addAction(0, "开始", startEarnIntent(context))
            }
        }
        // A failure to post is logged and swallowed, so callers never see an exception from here.
        runCatching { nm.notify(ReminderPolicy.notificationId(reminder.id), builder.build()) }
            .onFailure { Log.w(TAG, "发布提醒通知失败: ${it.message}") }
    }

    /** 取消某条提醒的通知。 */
    fun cancelNotification(context: Context, reminderId: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        runCatching { nm.cancel(ReminderPolicy.notificationId(reminderId)) }
    }

    // region PendingIntent 助手

    private fun openIntent(context: Context, reminder: Reminder): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // 通过 route 指定打开首页
            putExtra("route", "home")
        }
        // The request code is per reminder, so taps on different reminders keep separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras when the same reminder is
        // posted again.
        return PendingIntent.getActivity(
            context, ReminderPolicy.requestCode(reminder.id),
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun startEarnIntent(context: Context): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("route", "earn")
        }
        // Every reminder shares this one request code, which works because the intent and its
        // extras are identical each time.
        return PendingIntent.getActivity(
            context, EARN_PENDING_REQUEST, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun action(context: Context, reminder: Reminder, action: String): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            this.action = action
            putExtra("reminder_id", reminder.id)
        }
        // Adding action.hashCode gives snooze and complete different request codes for the same
        // reminder, and the Int sum wraps silently on overflow.
        return PendingIntent.getBroadcast(
            context, ReminderPolicy.requestCode(reminder.id) + action.hashCode(),
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    // endregion

    private const val EARN_PENDING_REQUEST = 3649

    /**
     * This enum is used only inside ensureChannels, to decide each channel's vibration and sound
     * settings.
     */
    private enum class ChannelTone { BOTH, SOUND, VIBRATE, SILENT }
}
