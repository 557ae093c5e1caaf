package com.obvovo.timeeconomy

class DeadlineScheduler {
    // Runs the action right away only when the deadline has already passed.
    fun schedule(deadlineMs: Long, action: () -> Unit) {
        // A deadline of zero or a negative one counts as already passed.
        if (deadlineMs <= 0L) {
            action()
        }
    }
}
