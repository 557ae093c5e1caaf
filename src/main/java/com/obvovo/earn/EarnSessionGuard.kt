/*
 * Decides whether a start request for a task begins a new session, resumes the stored one, or is
 * blocked.
 */
package com.obvovo.earn

fun guardEarnSessionStart(
    running: EarnSession?,
    targetTaskId: String
): EarnSessionStartDecision =
    when {
        // A null session or one that is not RUNNING allows a new start. Only a RUNNING session
        // with the same task is resumed.
        running?.status != EarnSessionStatus.RUNNING -> EarnSessionStartDecision.StartNew
        running.taskId == targetTaskId -> EarnSessionStartDecision.ResumeExisting(running)
        else -> EarnSessionStartDecision.BlockedByDifferentSession(running)
    }
