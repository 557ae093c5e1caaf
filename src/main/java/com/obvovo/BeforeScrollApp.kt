/*
 * Initializes app-wide singletons when the process starts and installs a crash hook. The hook
 * records each uncaught exception, then passes it to the previously installed handler, or kills
 * the process when there was none.
 */
package com.obvovo

import android.app.Application
import android.os.Process
import com.obvovo.data.MyTimeHistoryRepository
import com.obvovo.diagnostic.AccessibilityDiagnostics
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.reminder.ReminderScheduler
import kotlin.system.exitProcess

class BeforeScrollApp : Application() {
    override fun onCreate() {
        super.onCreate()
        MyTimeApi.init(this)
        AuthStore.initialize(this)
        MyTimeHistoryRepository.migrateLegacyAnalytics(this)
        // Alarms do not survive a process restart on every device, so saved reminders are re-armed.
        ReminderScheduler.rescheduleAll(this)

        AccessibilityDiagnostics.record(this, "APP_START")

        // The existing handler is captured before it is replaced, so the crash still reaches it
        // after being recorded.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AccessibilityDiagnostics.record(
                context = this,
                event = "PROCESS_UNCAUGHT_EXCEPTION",
                throwable = RuntimeException("thread=${thread.name}", throwable)
            )
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable)
            } else {
                // With no earlier handler, nothing else would end the process, so it is killed
                // explicitly.
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
        }
    }
}
