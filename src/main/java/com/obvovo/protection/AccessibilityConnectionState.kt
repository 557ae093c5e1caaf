/*
 * Holds process-wide flags for the accessibility service, marked @Volatile so that a write on one
 * thread is seen by readers on other threads. It also holds a random per-process tag and the
 * elapsed time since this object was first used.
 */
package com.obvovo.protection

import android.os.SystemClock
import java.util.UUID

/**
 * 无障碍服务“进程内已连接/已初始化”状态 + 稳定身份。
 *
 * [epoch] 是当前进程的随机身份，可用于排障时区分不同的进程实例。
 */
object AccessibilityConnectionState {

    /** 进程内随机生成一次的 8 位标识（进程重建后重新生成）。 */
    val epoch: String = UUID.randomUUID().toString().replace("-", "").take(8)

    /** 本对象初始化时的 elapsedRealtime。 */
    private val bornAtElapsed: Long = SystemClock.elapsedRealtime()

    /** 进程启动后的初始化宽限时长（秒）。 */
    const val INITIALIZATION_GRACE_SECONDS = 10L

    @Volatile var connected: Boolean = false
        private set

    /** 服务已完成初始化。 */
    @Volatile var ready: Boolean = false
        private set

    fun markConnected() { connected = true }

    fun markReady() { ready = true }

    /**
     * Disconnecting clears both flags, so ready is never left true without a connection.
     */
    fun markDisconnected() {
        connected = false
        ready = false
    }

    /** 自本对象初始化以来的秒数（基于 elapsedRealtime，不受墙钟跳变影响）。 */
    fun secondsSinceProcessStart(): Long =
        (SystemClock.elapsedRealtime() - bornAtElapsed) / 1000L
}
