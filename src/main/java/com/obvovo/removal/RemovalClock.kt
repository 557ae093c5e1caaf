/*
 * Bundles two time sources as lambdas, so each read fetches a fresh value instead of a captured
 * one.
 */
package com.obvovo.removal

import android.os.SystemClock

/**
 * 时钟抽象：elapsedMs 为单调计时（elapsedRealtime，不受墙钟跳变影响），
 * wallMs 为墙钟，单独采集用于重启归一化。可注入可控时钟。
 */
class RemovalClock(
    val elapsedMs: () -> Long,
    val wallMs: () -> Long,
) {
    companion object {
        /**
         * Each call builds a new instance that reads live Android system time.
         */
        fun system(): RemovalClock = RemovalClock(
            elapsedMs = { SystemClock.elapsedRealtime() },
            wallMs = { System.currentTimeMillis() },
        )
    }
}
