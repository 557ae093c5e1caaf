/*
 * Tests the reminder editor, alarm scheduling, the fired notification with its snooze and complete
 * actions, and rearming after boot, checking results through Robolectric shadows of AlarmManager
 * and NotificationManager. Editor tests compose ReminderScreen into the activity, type a text and
 * save, then read ReminderStore and the scheduled alarms. The other tests store and schedule a
 * reminder directly, send the alarm or action PendingIntent, and idle the main looper so the
 * receiver has run before the assertions.
 */
package com.obvovo.reminder

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.obvovo.NightVpnSpikeActivity
import com.obvovo.ui.ReminderScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderAlarmTest {
    // The editor is composed alone in an app activity, as the shell's "reminder" route calls it, so no
    // sign-in is needed.
    @get:Rule val compose = createAndroidComposeRule<NightVpnSpikeActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Getters, so each use reads the shadow of the current system service.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun openEditor(notificationsAllowed: Boolean = true, onBack: () -> Unit = {}) {
        // The permission is granted only when asked; leaving it out drives the editor's warning
        // path.
        if (notificationsAllowed) shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The activity has set its own content, so the editor replaces it on the same ComposeView.
        compose.runOnUiThread { compose.activity.setContent { ReminderScreen(reminderId = null, onBack = onBack) } }
        compose.onNode(hasSetTextAction()).performTextInput("喝水")
    }

    /**
     * Scrolls first because the save button may lie below the visible part of the editor.
     */
    private fun save() = compose.onNodeWithText("保存提醒").performScrollTo().performClick()

    private fun send(intent: Intent) {
        context.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editorSavesAReminderForLaterTodayAndArmsItsAlarm() {
        var closed = false
        // onBack records that a successful save also closes the editor.
        openEditor { closed = true }
        save()

        val saved = ReminderStore.all(context).single()
        assertEquals("喝水", saved.text)
        // The single alarm fires at exactly the stored time.
        assertEquals(saved.atMillis, alarms.scheduledAlarms.single().triggerAtTime)
        assertTrue(closed)
    }

    @Test
    fun editorLeftOpenWithoutNotificationsSavesTheSameReminderAgain() {
        openEditor(notificationsAllowed = false)
        save()
        // Without notification permission the reminder is still saved, and a warning is shown.
        compose.onNodeWithText("提醒已保存，但通知权限未开启 —— 到点不会弹系统通知。").assertExists()
        // Dismissing the warning must not store a second copy.
        compose.onNodeWithText("已保存").performScrollTo().performClick()

        assertEquals(1, ReminderStore.all(context).size)
    }

    @Test
    fun editorRefusesATimeBeyondThirtyDays() {
        openEditor()
        // Thirty-one one-day steps pass the thirty-day limit, so saving stores nothing and arms no
        // alarm.
        repeat(31) { compose.onNodeWithText("晚一天").performClick() }
        save()

        compose.onNodeWithText("提醒时间最多提前 30 天").assertExists()
        assertTrue(ReminderStore.all(context).isEmpty())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    private fun fire(): Reminder {
        val r = Reminder(id = "r1", text = "去散步", atMillis = System.currentTimeMillis() + 60_000L, linkedActivity = "focus-25")
        ReminderStore.upsert(context, r)
        ReminderScheduler.schedule(context, r)
        // Sends the alarm's PendingIntent at once instead of waiting a minute for it.
        alarms.peekNextScheduledAlarm()!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        return ReminderStore.find(context, "r1")!!
    }

    @Test
    fun firedAlarmPostsTheNotification() {
        val fired = fire()

        assertEquals(ReminderStatus.FIRED, fired.status)
        val n = notifications.allNotifications.single()
        assertEquals("去散步", shadowOf(n).contentTitle)
        assertEquals(ReminderNotifier.CHANNEL_BOTH, n.channelId)
        // The order matters: the snooze and complete tests press the actions by index 0 and 1.
        assertEquals(listOf("稍后提醒 · 10 分钟", "完成", "开始"), n.actions.map { it.title.toString() })
        // Tapping the notification opens the home route, while the third action opens the earn
        // route.
        assertEquals("home", shadowOf(n.contentIntent).savedIntent.getStringExtra("route"))
        assertEquals("earn", shadowOf(n.actions[2].actionIntent).savedIntent.getStringExtra("route"))
    }

    @Test
    fun snoozeMovesTheReminderTenMinutesOn() {
        fire()
        val before = System.currentTimeMillis()
        notifications.allNotifications.single().actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        val snoozed = ReminderStore.find(context, "r1")!!
        assertEquals(ReminderStatus.SCHEDULED, snoozed.status)
        // Snooze lands ten minutes (600_000 ms) after the click, allowing up to five seconds for
        // the test's own run time.
        assertTrue(snoozed.atMillis - before in 600_000L..605_000L)
        assertEquals(snoozed.atMillis, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun completeMarksTheReminderDone() {
        fire()
        notifications.allNotifications.single().actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(ReminderStatus.COMPLETED, ReminderStore.find(context, "r1")!!.status)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun bootReceiverRearmsSavedReminders() {
        val now = System.currentTimeMillis()
        ReminderStore.upsert(context, Reminder(id = "later", text = "读书", atMillis = now + 3_600_000L))
        // Forty-eight hours overdue, so it is expected to be marked EXPIRED rather than rearmed.
        ReminderStore.upsert(context, Reminder(id = "stale", text = "跑步", atMillis = now - 48 * 3_600_000L))

        send(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, ReminderBootReceiver::class.java))

        // Only the future reminder is armed, at its unchanged time.
        assertEquals(now + 3_600_000L, alarms.scheduledAlarms.single().triggerAtTime)
        assertEquals(ReminderStatus.EXPIRED, ReminderStore.find(context, "stale")!!.status)
    }
}
