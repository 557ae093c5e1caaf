/*
 * Keeps a capped diagnostic journal of accessibility-service stages in shared preferences and
 * turns it into a status summary and a text report. Each record call formats one timestamped line
 * with line() and suffix(), then hands it to a single background thread that rereads the stored
 * journal, appends the line, trims the oldest entries and commits. snapshot() rereads the journal
 * on the caller's thread and judges the service state by which stage names appear latest. clear()
 * runs on that same thread, so it is ordered after appends already queued.
 */
package com.obvovo.diagnostic

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object AccessibilityDiagnostics {
    private const val PREFS = "accessibility_diagnostics"
    private const val JOURNAL = "journal"
    /**
     * Maximum journal entries kept; once exceeded, the oldest are dropped first.
     */
    private const val MAX_LINES = 400
    private const val MAX_STACK = 1_800
    /**
     * Accessibility events closer together than this many milliseconds are not journaled.
     */
    private const val EVENT_SAMPLE_MS = 500L

    /**
     * One worker thread runs every read-modify-write of the journal in turn, so concurrent appends
     * cannot overwrite each other's entries.
     */
    private val io = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "mytime-diagnostic-io")
    }
    /**
     * Starts at zero, so the first event always passes the sampling check.
     */
    private val lastEventAt = AtomicLong(0L)

    fun recordEvent(context: Context, packageName: String?, eventType: Int?) {
        val now = System.currentTimeMillis()
        val previous = lastEventAt.get()
        // Only one event per sampling window is journaled, even across threads.
        if (now - previous >= EVENT_SAMPLE_MS && lastEventAt.compareAndSet(previous, now)) {
            recordAsync(context, line("ACCESSIBILITY_EVENT", packageName, " eventType=$eventType"))
        }
    }

    fun record(
        context: Context,
        event: String,
        packageName: String? = null,
        eventType: Int? = null,
        throwable: Throwable? = null,
        detail: String = ""
    ) {
        val entry = line(event, packageName, suffix(eventType, throwable, detail))
        recordAsync(context, entry)
    }

    /**
     * Journals exactly as record() does, with no event type.
     */
    fun recordCritical(
        context: Context,
        stage: String,
        packageName: String? = null,
        throwable: Throwable? = null,
        detail: String = ""
    ) {
        record(context, stage, packageName, throwable = throwable, detail = detail)
    }

    private fun suffix(eventType: Int?, error: Throwable?, detail: String): String = buildString {
        if (eventType != null) append(" eventType=").append(eventType)
        // Detail text is capped at 240 characters, and the error message at 300.
        if (detail.isNotBlank()) append(" detail=").append(detail.replace(Regex(""), " ").take(240))
        if (error != null) {
            append(" errorType=").append(error.javaClass.simpleName.take(120))
            append(" message=").append(error.message.orEmpty().replace(Regex(""), " ").take(300))
            // The stack trace is cut to MAX_STACK characters before the replacement runs.
            append(" stack=").append(error.stackTraceToString().take(MAX_STACK).replace(Regex(""), " "))
        }
    }

    private fun recordAsync(context: Context, value: String) {
        // Uses the application context, so the queued task does not keep the caller's context.
        val app = context.applicationContext
        io.execute {
            // Any failure while reading or writing is swallowed, and that entry is lost.
            runCatching {
                val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val values = prefs.getString(JOURNAL, "").orEmpty()
                    .split(*charArrayOf())
                    .filter { it.isNotBlank() }
                    .toMutableList()
                values += value
                while (values.size > MAX_LINES) values.removeAt(0)
                // commit() writes synchronously on the worker thread, so the next queued task
                // reads the updated journal.
                prefs.edit().putString(JOURNAL, values.joinToString("\n")).commit()
            }
        }
    }

    fun clear(context: Context) {
        // Blocks the caller until the removal runs, and Future.get throws a TimeoutException after
        // two seconds.
        io.submit {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(JOURNAL).commit()
        }.get(2L, TimeUnit.SECONDS)
    }

    fun snapshot(context: Context): Snapshot {
        // Reads on the caller's thread, so lines still queued on the worker are not included.
        val lines = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(JOURNAL, "")
            .orEmpty()
            .split(*charArrayOf())
            .filter { it.isNotBlank() }

        // Stage names are matched with spaces on both sides, which depends on line() writing a
        // space before the stage and " package=" after it.
        val lastConnected = lines.indexOfLast {
            " SERVICE_CONNECTED " in it || " SERVICE_ON_SERVICE_CONNECTED_SUCCESS " in it
        }
        val lastTerminal = lines.indexOfLast {
            " SERVICE_DESTROY " in it || " SERVICE_INTERRUPT " in it
        }
        val lastReady = lines.indexOfLast { " SERVICE_READY " in it }
        val lastRestore = lines.indexOfLast {
            " STATE_RESTORE_SUCCESS " in it || " STATE_RESTORE_FAILED " in it
        }
        val lastRestoreLine = lines.lastOrNull {
            " STATE_RESTORE_SUCCESS " in it || " STATE_RESTORE_FAILED " in it
        }

        return Snapshot(
            lines = lines,
            serviceConnected = lastConnected > lastTerminal,
            serviceReady = lastReady > lastTerminal && lastReady > lastRestore,
            stateRestored = when {
                // FAILED is checked before SUCCESS, so a line containing both reports FAILED.
                lastRestoreLine == null -> "NOT_EXECUTED"
                "FAILED" in lastRestoreLine -> "FAILED"
                "SUCCESS" in lastRestoreLine -> "SUCCESS"
                else -> "NOT_EXECUTED"
            },
            lastConnected = lines.lastOrNull { " SERVICE_CONNECTED " in it }
                ?: lines.lastOrNull { " SERVICE_ON_SERVICE_CONNECTED_SUCCESS " in it },
            lastEvent = lines.lastOrNull { " ACCESSIBILITY_EVENT " in it },
            lastBlockRequired = lines.lastOrNull { " BLOCK_REQUIRED " in it },
            lastBlockExecuted = lines.lastOrNull { " BLOCK_EXECUTED " in it },
            lastError = lines.lastOrNull { " errorType=" in it }
        )
    }

    /**
     * Reads the system-wide accessibility flag; any exception yields false.
     */
    fun systemEnabled(context: Context): Boolean = runCatching {
        Settings.Secure.getInt(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) == 1
    }.getOrDefault(false)

    fun serviceReady(context: Context): Boolean {
        return snapshot(context).serviceReady
    }

    fun export(context: Context): String {
        val state = snapshot(context)
        val version = context.packageManager.getPackageInfo(context.packageName, 0)
        return buildString {
            appendLine("MyTime Accessibility Diagnostic")
            appendLine("Device: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("System: ${Build.DISPLAY}")
            appendLine("MyTime: ${version.versionName}")
            appendLine("System Enabled: ${if (systemEnabled(context)) "YES" else ""}")
            appendLine("Service Connected: ${if (state.serviceConnected) "YES" else ""}")
            appendLine("Service Ready: ${if (state.serviceReady) "YES" else ""}")
            appendLine("State Restore: ${state.stateRestored}")
            appendLine("Last Event: ${state.lastEvent ?: "-"}")
            appendLine("Last BLOCK_REQUIRED: ${state.lastBlockRequired ?: "-"}")
            appendLine("Last BLOCK_EXECUTED: ${state.lastBlockExecuted ?: "-"}")
            appendLine("Last Error: ${state.lastError ?: "-"}")
            appendLine("Event Liveness: ${AccessibilityEventLiveness.diagnosticLine()}")
            appendLine("Timeline:")
            // Timeline lists the journal oldest first.
            state.lines.forEach { appendLine(it) }
        }
    }

    private fun line(
        stage: String,
        packageName: String?,
        detail: String
    ): String = buildString {
        append(now())
        append(' ')
        append(stage)
        append(" package=")
        // A null package is written as "-", and names are capped at 160 characters.
        append(packageName?.take(160) ?: "-")
        append(detail)
    }

    /**
     * A new formatter is built on every call, because SimpleDateFormat instances are not
     * thread-safe to share.
     */
    private fun now(): String = SimpleDateFormat("", Locale.US).format(Date())

    data class Snapshot(
        val lines: List<String>,
        val serviceConnected: Boolean,
        val serviceReady: Boolean,
        val stateRestored: String,
        val lastConnected: String?,
        val lastEvent: String?,
        val lastBlockRequired: String?,
        val lastBlockExecuted: String?,
        val lastError: String?
    )
}
