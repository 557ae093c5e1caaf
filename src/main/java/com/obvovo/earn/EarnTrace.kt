/*
 * Writes one info-level log line per earn event, and only in debug builds. Each line holds the
 * session's key fields. A process-wide atomic counter numbers the lines so their order can be read
 * across threads. runCatching swallows any exception from formatting or logging.
 */
package com.obvovo.earn

import android.os.SystemClock
import android.util.Log
import com.obvovo.BuildConfig
import java.util.concurrent.atomic.AtomicLong

object EarnTrace {
    /**
     * Increments once for each line written, so the first line gets 1.
     */
    private val sequence = AtomicLong()
    fun log(action: String, session: EarnSession? = null, details: String = "") {
        // Release builds return before the counter moves, so no sequence numbers are used there.
        if (!BuildConfig.DEBUG) return
        runCatching {
            Log.i(
                "TIME_EARN_TRACE",
                "elapsed=${SystemClock.elapsedRealtime()} thread=${Thread.currentThread().name} " +
                    "seq=${sequence.incrementAndGet()} action=$action sessionId=${session?.id} " +
                    "taskId=${session?.taskId} targetSeconds=${session?.targetSeconds} " +
                    "rewardSeconds=${session?.rewardSeconds} activeSeconds=${session?.activeSeconds} " +
                    "paused=${session?.paused} status=${session?.status} $details"
            )
        }
    }
}
