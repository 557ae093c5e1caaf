package com.obvovo.reminder

/** Lifecycle of a single time reminder. */
enum class ReminderStatus {
    /** Alarm is scheduled and has not fired yet. */
    SCHEDULED,
    /**
     * When a reminder moves to this status, ReminderStore.markStatus stamps firedAt.
     */
    FIRED,
    COMPLETED,
    DISMISSED,
    EXPIRED
}
