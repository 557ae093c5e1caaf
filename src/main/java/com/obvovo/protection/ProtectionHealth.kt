/*
 * Holds one protection health snapshot and derives its status from whether the service is enabled,
 * whether it is connected and ready right now, and how old the process is.
 */
package com.obvovo.protection

/**
 * 保护状态聚合。
 *
 * `eventChannelSuspectedDead`：进程内 AccessibilityEventLiveness 的静默性判定。
 * 与 isUserHealthy 配合让"事件通道可疑停止"信号往用户视图透传——
 * 无障碍服务主体没死只是事件分发疑似停止时，不再视为健康。
 */
data class ProtectionHealth(
    val status: ProtectionHealthStatus,
    val serviceEnabled: Boolean,
    val serviceConnected: Boolean,
    val serviceReady: Boolean,
    val lastEvent: String?,
    val lastError: String?,
    val eventChannelSuspectedDead: Boolean = false,
) {
    /** 用户可见的"是否健康"。HEALTHY 时若事件通道疑似死亡 → 视为不健康。 */
    val isUserHealthy: Boolean
        get() = status == ProtectionHealthStatus.HEALTHY && !eventChannelSuspectedDead
}

fun resolveProtectionHealth(
    enabled: Boolean,
    historicalConnected: Boolean,
    currentConnected: Boolean,
    currentReady: Boolean,
    secondsSinceProcessStart: Long,
    initializationGraceSeconds: Long,
): ProtectionHealthStatus =
    when {
        !enabled -> ProtectionHealthStatus.DISABLED
        // Readiness only counts while connected. For example, connected=true with ready=false
        // falls through to the next branch and gives INITIALIZING, whatever the process age.
        currentConnected && currentReady -> ProtectionHealthStatus.HEALTHY
        currentConnected -> ProtectionHealthStatus.INITIALIZING
        // While not connected, the service stays INITIALIZING during the grace period. The check
        // is strictly less-than: with a grace of 10, 3s gives INITIALIZING and 10s gives
        // ENABLED_NOT_CONNECTED.
        secondsSinceProcessStart < initializationGraceSeconds -> ProtectionHealthStatus.INITIALIZING
        else -> ProtectionHealthStatus.ENABLED_NOT_CONNECTED
    }
