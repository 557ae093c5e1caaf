/*
 * Lays out the two buttons of an active earn task side by side at equal width, both disabled while
 * recording is true. The first toggles isLearning: starting or resuming backdates startedAtElapsed
 * from elapsedSeconds, while pausing saves the running session as paused, logs a PAUSE trace and
 * clears the start time. The second settles the task through settleActiveTask only once
 * elapsedSeconds reaches the task's durationSeconds; otherwise it puts the remaining time into
 * completionMessage.
 */
package com.obvovo.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.obvovo.data.ProductionWalletStore
import com.obvovo.earn.EarnSession
import com.obvovo.earn.EarnTrace

@Composable
internal fun RowScope.EarnActiveRowContent(
    store: ProductionWalletStore,
    task: EarnUiTask,
    settledSessionId: MutableState<String?>,
    settleActiveTask: (EarnUiTask) -> Unit,
    recording: MutableState<Boolean>,
    isLearning: MutableState<Boolean>,
    elapsedSeconds: MutableState<Long>,
    startedAtElapsed: MutableState<Long?>,
    activeSession: MutableState<EarnSession?>,
    completionMessage: MutableState<String?>,
) {
    OutlinedButton(
        onClick = remember(store) {
            {
                isLearning.value = if (!isLearning.value) {
                    // The start is backdated by the seconds already counted: with 90 s elapsed it
                    // becomes now minus 90,000 ms, so time measured from it already includes those
                    // 90 s.
                    startedAtElapsed.value = SystemClock.elapsedRealtime() - elapsedSeconds.value * 1000
                    true
                } else {
                    // With no active session nothing is saved, but the trace and the reset below
                    // still run.
                    activeSession.value?.let { session ->
                        store.saveRunningEarnSession(session.copy(activeSeconds = elapsedSeconds.value, paused = true))
                    }
                    EarnTrace.log("PAUSE", activeSession.value, "screen=earn")
                    // A null start time marks that no interval is running while paused.
                    startedAtElapsed.value = null
                    false
                }
            }
        },
        modifier = Modifier.weight(1f),
        enabled = !recording.value,
        shape = goldenPillShape,
        content = { EarnActiveButtonLabel(isLearning) },
    )
    val completeActiveStudy = remember(task, settledSessionId, settleActiveTask) {
        {
            // Example: durationSeconds 1500 and 1200 elapsed gives a message built from
            // formatDuration(300).
            if (elapsedSeconds.value < task.durationSeconds) {
                completionMessage.value = "还需要完成 ${formatDuration(task.durationSeconds - elapsedSeconds.value)} 才能获得奖励"
            } else {
                // If there is no active session, the previously settled id is kept.
                settledSessionId.value = activeSession.value?.id ?: settledSessionId.value
                settleActiveTask(task)
            }
        }
    }
    GoldenPillButton(
        text = "完成",
        onClick = completeActiveStudy,
        modifier = Modifier.weight(1f),
        enabled = !recording.value,
        containerColor = if (recording.value) MyTimeColors.primaryDim else MyTimeColors.primary,
    )
}
