/*
 * Checks ReminderPolicy.reschedulePlan on reminders read back from ReminderStore, passing a fixed
 * now so the result does not depend on the clock.
 */
package com.obvovo.reminder

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReminderStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedRemindersAreReplannedAfterARestart() {
        val now = 1_700_000_000_000L
        ReminderStore.add(context, Reminder(id = "later", text = "读书", atMillis = now + 3_600_000L))
        ReminderStore.add(context, Reminder(id = "stale", text = "跑步", atMillis = now - 48 * 3_600_000L))

        // The reminder one hour ahead is scheduled; the one 48 hours past is expired and returned
        // with EXPIRED already set.
        val plan = ReminderPolicy.reschedulePlan(ReminderStore.all(context), now)

        assertEquals(listOf("later"), plan.toSchedule.map { it.id })
        assertEquals(listOf(ReminderStatus.EXPIRED), plan.toExpire.map { it.status })
    }
}
