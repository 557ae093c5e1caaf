/*
 * Holds one shared lock object for callers to synchronize on, and a debug-only trace that logs
 * uptime, thread and an increasing operation id.
 */
package com.obvovo.timeeconomy

import android.os.SystemClock
import android.util.Log
import com.obvovo.BuildConfig
import java.util.concurrent.atomic.AtomicLong

object WalletMutationCoordinator {
    val lock: Any = Any()
    private val sequence = AtomicLong()

    fun trace(operation: String, referenceId: String, details: String) {
        if (!BuildConfig.DEBUG) return
        // Exceptions from logging are swallowed so that tracing cannot fail the caller.
        runCatching {
            Log.i(
                "TIME_WALLET_MUTATION",
                "elapsed=${SystemClock.elapsedRealtime()} thread=${Thread.currentThread().name} " +
                    "operationId=${sequence.incrementAndGet()} operationType=$operation referenceId=$referenceId $details"
            )
        }
    }
}
