/*
 * Lists the states a protection health check can report.
 */
package com.obvovo.protection

enum class ProtectionHealthStatus {
    HEALTHY,
    DISABLED,
    ENABLED_NOT_CONNECTED,
    INITIALIZING,
    STALE,
    UNKNOWN,
}
