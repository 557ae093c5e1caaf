/*
 * Four health levels for a capability: OK, attention, unavailable, unknown.
 */
package com.obvovo.removal

enum class RemovalCapabilityHealth {
    OK,
    ATTENTION,
    UNAVAILABLE,
    UNKNOWN,
}
