/*
 * Lifecycle states of a session. Only RUNNING makes the start guard resume or block.
 */
package com.obvovo.earn

enum class EarnSessionStatus {
    RUNNING,
    COMPLETED,
    CANCELLED
}
