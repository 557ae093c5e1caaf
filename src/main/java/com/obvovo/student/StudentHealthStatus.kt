package com.obvovo.student

/** Health is never green while enforcement is off, stale, or unhealthy. */
enum class StudentHealthStatus {
    HEALTHY,
    ATTENTION,
    /**
     * INACTIVE means the policy is off, regardless of protection state.
     */
    INACTIVE
}
