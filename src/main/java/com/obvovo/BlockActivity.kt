/*
 * Shows the block screen for a blocked package and closes it when the user picks an action or a
 * block session ends. A receiver registered in onCreate and unregistered in onDestroy asks
 * BlockSurfaceLifecycle whether the activity is in the foreground. If it is not, the activity
 * finishes at once; otherwise the reason stays pending until onPause collects it. onResume and
 * onPause keep the gate's resumed flag current, and most stages log the time elapsed since the
 * trigger timestamp in the launching intent.
 */
package com.obvovo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.core.content.ContextCompat
import com.obvovo.debug.ProtectionTrace
import com.obvovo.diagnostic.AccessibilityDiagnostics
import com.obvovo.service.BlockService
import com.obvovo.ui.BlockScreen

/**
 * Block surface shown for a blocked package; the user can earn time or leave.
 * A session-end broadcast finishes it once it is no longer in the foreground.
 */
class BlockActivity : ComponentActivity() {

    /**
     * Holds the resumed flag and any deferred finish reason, read by the receiver and by onPause.
     */
    private val surfaceLifecycle = BlockSurfaceLifecycle()

    private val sessionEndReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val reason = intent?.getStringExtra(EXTRA_SESSION_END_REASON).orEmpty()
            // A missing reason extra becomes an empty string, and the gate still records it as a
            // pending finish.
            if (surfaceLifecycle.onSessionEnded(reason)) {
                logLifecycle("onSessionEndBroadcast reason=$reason action=finishNow")
                finishIfAlive("session_ended:$reason")
            } else {
                logLifecycle("onSessionEndBroadcast reason=$reason action=defer (still foreground)")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logLifecycle("onCreate")
        // When the trigger extra is absent, the default is the current clock, so the logged
        // elapsed time is about 0. For a trigger at 1000 and a clock reading of 1250, it logs 250.
        ProtectionTrace.log(
            stage = "BLOCK_EXECUTED",
            packageName = intent?.getStringExtra(EXTRA_BLOCKED_PACKAGE),
            detail = "stage=onCreate elapsedSinceTriggerMs=${SystemClock.elapsedRealtime() - intent.getLongExtra(EXTRA_TRIGGERED_AT_ELAPSED, SystemClock.elapsedRealtime())}"
        )
        AccessibilityDiagnostics.record(
            context = this,
            event = "BLOCK_EXECUTED",
            packageName = intent?.getStringExtra(EXTRA_BLOCKED_PACKAGE)
        )
        // Here a missing trigger time is passed as 0, unlike the trace above.
        com.obvovo.analytics.ProtectionAnalytics.recordBlockExecuted(
            context = this,
            packageName = intent?.getStringExtra(EXTRA_BLOCKED_PACKAGE),
            triggeredAtElapsed = intent?.getLongExtra(EXTRA_TRIGGERED_AT_ELAPSED, 0L) ?: 0L
        )
        // Not exported, so other apps cannot deliver the session-end action to this receiver.
        ContextCompat.registerReceiver(
            this,
            sessionEndReceiver,
            IntentFilter(ACTION_BLOCK_SESSION_ENDED),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        logLatency("T8 onCreate")
        setContent {
            MaterialTheme {
                BlockScreen(
                    onEarnMyTime = {
                        logLifecycle("onEarnClicked")
                        val intent = Intent(this, MainActivity::class.java).apply {
                            // CLEAR_TOP reuses an existing MainActivity and removes activities
                            // above it; the extra asks it to open the earn flow.
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            putExtra(MainActivity.EXTRA_OPEN_EARN, true)
                        }
                        startActivity(intent)
                        finish()
                    },
                    onLeaveNow = {
                        logLifecycle("onLeaveClicked")
                        sendBroadcast(Intent(BlockService.ACTION_LEAVE_BLOCK).setPackage(packageName))
                        val home = Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_HOME)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        startActivity(home)
                        finish()
                    }
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with notifyHidden in onStop, so the flag follows visibility between start and
        // stop, not focus.
        com.obvovo.enforcement.BlockSurfaceFlag.notifyShown()
        logLifecycle("onStart")
    }

    override fun onResume() {
        super.onResume()
        surfaceLifecycle.onResume()
        logLifecycle("onResume")
        ProtectionTrace.log(
            stage = "BLOCK_EXECUTED",
            packageName = intent?.getStringExtra(EXTRA_BLOCKED_PACKAGE),
            detail = "stage=onResume elapsedSinceTriggerMs=${SystemClock.elapsedRealtime() - intent.getLongExtra(EXTRA_TRIGGERED_AT_ELAPSED, SystemClock.elapsedRealtime())}"
        )
        logLatency("T9 onResume")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later logs and traces read the new intent's package and trigger time instead of those
        // from the first launch.
        setIntent(intent)
        logLifecycle("onNewIntent (existing instance reused)")
    }

    override fun onPause() {
        logLifecycle("onPause")
        super.onPause()
        // Clearing the resumed flag first means a session end that arrives while paused finishes
        // at once. A reason deferred while in the foreground is taken here and finishes the
        // activity as it leaves the foreground.
        surfaceLifecycle.onPause()
        val reason = surfaceLifecycle.takePendingFinish()
        if (reason != null) {
            finishIfAlive("session_ended_deferred:$reason")
        }
    }

    override fun onStop() {
        logLifecycle("onStop")
        com.obvovo.enforcement.BlockSurfaceFlag.notifyHidden()
        super.onStop()
    }

    override fun onDestroy() {
        logLifecycle("onDestroy")
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { unregisterReceiver(sessionEndReceiver) }
        super.onDestroy()
    }

    private fun finishIfAlive(reason: String) {
        // The buttons, the receiver and onPause can all request a finish, so once finishing, later
        // requests are only logged.
        if (isFinishing) {
            logLifecycle("finishSkipped alreadyFinishing reason=$reason")
            return
        }
        logLifecycle("finish() reason=$reason")
        finish()
    }

    internal fun logLifecycle(event: String) {
        Log.d(
            TAG_LIFECYCLE,
            "BlockActivity $event taskId=$taskId isFinishing=$isFinishing isTaskRoot=$isTaskRoot " +
                "flags=0x${Integer.toHexString(intent?.flags ?: 0)} " +
                "triggeredAt=${intent?.getLongExtra(EXTRA_TRIGGERED_AT_ELAPSED, 0L)}"
        )
    }

    private fun logLatency(stage: String) {
        val triggeredAt = intent.getLongExtra(EXTRA_TRIGGERED_AT_ELAPSED, 0L)
        // A missing or zero trigger time logs -1 rather than an elapsed value.
        val elapsed = if (triggeredAt > 0L) SystemClock.elapsedRealtime() - triggeredAt else -1L
        Log.d("MYTIME_SPEND", "latency $stage blockActivity elapsedSinceTriggerMs=$elapsed")
    }

    companion object {
        const val ACTION_BLOCK_SESSION_ENDED = "com.obvovo.action.BLOCK_SESSION_ENDED"
        const val EXTRA_BLOCKED_PACKAGE = "com.obvovo.extra.BLOCKED_PACKAGE"
        const val EXTRA_SESSION_END_REASON = "com.obvovo.extra.SESSION_END_REASON"
        const val EXTRA_TRIGGERED_AT_ELAPSED = "com.obvovo.extra.TRIGGERED_AT_ELAPSED"
        const val TAG_LIFECYCLE = "MYTIME_LIFECYCLE"
    }
}
