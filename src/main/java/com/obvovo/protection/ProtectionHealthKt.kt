@file:JvmName("ProtectionHealthKt")

package com.obvovo.protection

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
        currentConnected && currentReady -> ProtectionHealthStatus.HEALTHY
        // Connected but not ready stays INITIALIZING indefinitely; the grace window applies only
        // when no live connection exists.
        currentConnected -> ProtectionHealthStatus.INITIALIZING
        secondsSinceProcessStart < initializationGraceSeconds -> ProtectionHealthStatus.INITIALIZING
        else -> ProtectionHealthStatus.ENABLED_NOT_CONNECTED
    }
