/*
 * Four health grades, whose ordinals rise from HEALTHY to UNAVAILABLE.
 */
package com.obvovo.removal

enum class RemovalProtectionHealth {
    HEALTHY,
    ATTENTION,
    DEGRADED,
    UNAVAILABLE,
}
