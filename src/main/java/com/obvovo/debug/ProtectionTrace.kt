package com.obvovo.debug

import android.os.SystemClock
import android.util.Log

import java.util.concurrent.atomic.AtomicInteger

/** Debug trace for protection events, tagged with wall time, elapsed time and a sequence number. */
object ProtectionTrace {
    const val TAG = "MTPROBE"

    private val sequence = AtomicInteger(0)

    /**
     * Any RuntimeException from logging is swallowed, so tracing never breaks the caller.
     */
    fun log(stage: String, packageName: String?, detail: String = "") {
        try {
            // Atomic, so concurrent callers each get a distinct, increasing number.
            val seq = sequence.incrementAndGet()
            Log.d(
                TAG,
                "$stage t=${System.currentTimeMillis()} el=${SystemClock.elapsedRealtime()} seq=$seq package=$packageName $detail"
            )
        } catch (_: RuntimeException) {
        }
    }
}
