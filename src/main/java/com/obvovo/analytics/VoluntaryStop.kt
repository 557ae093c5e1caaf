package com.obvovo.analytics

/**
 * VoluntaryStop：记录用户主动提前结束使用的事件。
 *
 * @property timestamp 事件时间戳
 * @property packageName 当前活跃 App 的包名
 * @property sessionDurationMs 本次会话时长
 * @property walletRemaining 离开时剩余的 Wallet 时长
 * @property sourceSessionId 关联的会话 ID
 */
data class VoluntaryStop(
    val timestamp: Long,
    val packageName: String,
    val sessionDurationMs: Long,
    val walletRemaining: Long,
    val sourceSessionId: String
)
