/*
 * Reads the system's list of enabled accessibility services to decide whether BlockService is
 * authorised. Only when it is does it merge the in-process connection state and the diagnostic
 * snapshot into a ProtectionHealth. A failed settings read yields UNKNOWN and a missing entry
 * yields DISABLED. In both of those cases every flag is false and there is no event text. On the
 * enabled path, resolveProtectionHealth produces the status, and the event-silence verdict is
 * added only when that status is HEALTHY.
 */
package com.obvovo.protection

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import com.obvovo.diagnostic.AccessibilityDiagnostics
import com.obvovo.diagnostic.AccessibilityEventLiveness
import com.obvovo.diagnostic.EventLivenessVerdict
import com.obvovo.service.BlockService

/**
 * 单一事实源：聚合保护状态。系统设置 enabled（是否被授权）+ 进程内连接状态
 * （AccessibilityConnectionState 的 connected/ready）。
 *
 * 诊断快照只用于 lastEvent/lastError；是否启用以系统设置
 * `enabled_accessibility_services` 是否包含本 APP 的 BlockService ComponentName 为准。
 */
object ProtectionHealthReader {
    fun read(context: Context): ProtectionHealth {
        val enabled =
            runCatching {
                val raw =
                    Settings.Secure.getString(
                        context.contentResolver,
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                    ).orEmpty()
                val expected = ComponentName(context, BlockService::class.java).flattenToString()
                // The setting is a colon-separated list of flattened component names. Each entry
                // must match whole and case-insensitively, so a null or empty setting never
                // matches.
                raw.split(':').any { it.equals(expected, ignoreCase = true) }
            }.getOrElse {
                // Because getOrElse is inline, this return leaves read itself rather than only the
                // lambda, so no later step runs after a settings failure.
                return ProtectionHealth(
                    status = ProtectionHealthStatus.UNKNOWN,
                    serviceEnabled = false,
                    serviceConnected = false,
                    serviceReady = false,
                    lastEvent = null,
                    lastError = null,
                )
            }

        if (!enabled) {
            return ProtectionHealth(
                status = ProtectionHealthStatus.DISABLED,
                serviceEnabled = false,
                serviceConnected = false,
                serviceReady = false,
                lastEvent = null,
                lastError = null,
            )
        }

        val liveState = AccessibilityConnectionState
        val historicalConnected =
            runCatching { AccessibilityDiagnostics.snapshot(context).serviceConnected }.getOrDefault(false)
        val status =
            resolveProtectionHealth(
                enabled = true,
                historicalConnected = historicalConnected,
                currentConnected = liveState.connected,
                currentReady = liveState.ready,
                secondsSinceProcessStart = liveState.secondsSinceProcessStart(),
                initializationGraceSeconds = AccessibilityConnectionState.INITIALIZATION_GRACE_SECONDS,
            )
        // HEALTHY 时叠加事件通道静默性判定（20s 阈值），
        // 把进程内存活但疑似漏事件的盲区透传给 isUserHealthy。
        val eventChannelSuspectedDead =
            status == ProtectionHealthStatus.HEALTHY &&
                AccessibilityEventLiveness.currentVerdict(graceMs = 20_000) ==
                EventLivenessVerdict.SUSPECTED_DEAD
        // This is a separate snapshot read from the earlier one. If it throws, lastEvent and
        // lastError stay null while the already resolved status is kept.
        val snapshot = runCatching { AccessibilityDiagnostics.snapshot(context) }.getOrNull()
        return ProtectionHealth(
            status = status,
            serviceEnabled = true,
            serviceConnected = liveState.connected,
            serviceReady = liveState.ready,
            lastEvent = snapshot?.lastEvent,
            lastError = snapshot?.lastError,
            eventChannelSuspectedDead = eventChannelSuspectedDead,
        )
    }
}
