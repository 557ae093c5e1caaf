/*
 * Writes numbered wallet trace lines to the Android log, in debug builds only. The sequence
 * advances only when a line is logged, and any error from logging is swallowed.
 */
package com.obvovo.timeeconomy

import android.os.SystemClock
import android.util.Log
import com.obvovo.BuildConfig
import java.util.concurrent.atomic.AtomicLong

object TimeWalletTrace {
    private val sequence = AtomicLong()

    fun log(action: String, details: String = "") {
        if (!BuildConfig.DEBUG) return
        runCatching {
            Log.i(
                "TIME_WALLET_TRACE",
                "elapsed=${SystemClock.elapsedRealtime()} thread=${Thread.currentThread().name} " +
                    "seq=${sequence.incrementAndGet()} action=$action $details",
            )
        }
    }
}
