/*
 * Entertainment rule choices, either blocked or daily-limited, as plain enum values.
 */
package com.obvovo.student

enum class EntertainmentMode {
    BLOCKED,
    DAILY_LIMIT,
}
