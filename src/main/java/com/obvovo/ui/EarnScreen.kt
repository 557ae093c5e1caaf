/*
 * Renders the earn screen in one of two modes, chosen by whether a task is selected. With a
 * selected task it shows the active-activity shell, with a countdown, progress, settle-on-change
 * effect and pause/abandon controls. Without one it shows a status strip, a card to continue a
 * stored running session, warning and completion notes, entry cards for listening, reading and
 * every task, and recent activity. All state is hoisted `MutableState` owned by the caller.
 * `continueRunningTask` and `startEarnTask` switch the screen into active mode by writing those
 * same states, and both back-date `startedAtElapsed` on the monotonic
 * `SystemClock.elapsedRealtime()` clock by the seconds already counted.
 */
package com.obvovo.ui

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.BuildConfig
import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityFact
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.WalletUiState
import com.obvovo.earn.EarnManager
import com.obvovo.earn.EarnSession
import com.obvovo.earn.guardEarnSessionStart
import com.obvovo.earn.EarnSessionStartDecision
import com.obvovo.earn.EarnTask
import com.obvovo.earn.EarnTrace
import com.obvovo.medal.MedalDefinition
import com.obvovo.medal.MedalUnlockDialog
import com.obvovo.medal.MedalVisualKey
import com.obvovo.reading.ReadingActivity
import com.obvovo.student.formatMinutesOrSeconds
import com.obvovo.student.StudentTodayView
import kotlin.ranges.coerceAtLeast

/**
 * Reads and writes only the caller's states, so the screen holds no state of its own. The
 * abandon-confirm dialog, the medal dialog and the bottom spacer sit outside the mode branch and
 * appear in both modes.
 */
@Composable
internal fun ColumnScope.EarnScreen(
    state: WalletUiState,
    store: ProductionWalletStore,
    activityActor: ActivityActorContext,
    context: Context,
    studentToday: StudentTodayView?,
    studentEarnedBonusSeconds: Long?,
    tasks: List<EarnUiTask>,
    selectedTask: MutableState<EarnUiTask?>,
    elapsedSeconds: MutableState<Long>,
    isLearning: MutableState<Boolean>,
    activeSession: MutableState<EarnSession?>,
    startedAtElapsed: MutableState<Long?>,
    confirmAbandon: MutableState<Boolean>,
    earnedToday: MutableState<Long>,
    completedTask: MutableState<EarnUiTask?>,
    creditedRewardSeconds: MutableState<Long?>,
    completionMessage: MutableState<String?>,
    capacityMessage: MutableState<String?>,
    activeSessionMessage: MutableState<String?>,
    runningTask: MutableState<EarnUiTask?>,
    runningSeconds: MutableState<Long>,
    studentBonusSeconds: MutableState<Long?>,
    settledSessionId: MutableState<String?>,
    recording: MutableState<Boolean>,
    recentListeningLine: MutableState<String?>,
    recentReadingLine: MutableState<String?>,
    recentFacts: MutableState<List<ActivityFact>>,
    newlyUnlockedMedal: MutableState<MedalDefinition?>,
    settleActiveTask: (EarnUiTask?) -> Unit,
    pauseAndReturnToCenter: () -> Unit,
    openLocalStudy: () -> Unit,
    onOpenHistory: () -> Unit,
) {
    val task = selectedTask.value
    if (task != null) {
        // The remaining time is clamped at zero while the elapsed time keeps growing. For example,
        // a 600-second target with 650 elapsed shows 00:00 remaining, and `goalReached` is true.
        val remaining = (task.durationSeconds - elapsedSeconds.value).coerceAtLeast(0L)
        val goalReached = elapsedSeconds.value >= task.durationSeconds
        // Keyed on the boolean `goalReached` rather than on `elapsedSeconds`. The effect therefore
        // restarts only when the goal flips, the task changes, learning toggles or the session id
        // changes, not on every tick. Each restart cancels the previous run of the effect.
        LaunchedEffect(selectedTask.value, goalReached, isLearning.value, activeSession.value?.id) {
            settleOnChange(
                settledSessionId = settledSessionId,
                settleActiveTask = settleActiveTask,
                selectedTask = selectedTask,
                isLearning = isLearning,
                activeSession = activeSession,
                elapsedSeconds = elapsedSeconds,
            )
        }
        // The switch-activity action calls `pauseAndReturnToCenter` rather than clearing any state
        // itself. The row actions and the abandon hint are passed in as slots.
        ActiveActivityShell(
            title = task.title,
            timeText = remaining.formatClock(),
            progress = if (task.durationSeconds > 0L) elapsedSeconds.value.toFloat() / task.durationSeconds else 0f,
            isLearning = isLearning.value,
            subText = if (goalReached) {
                "已专注 ${elapsedSeconds.value.formatDuration()} · 完成后 +${task.rewardSeconds.formatDuration()}"
            } else {
                "目标 ${task.durationSeconds.formatDuration()} · 已完成 ${elapsedSeconds.value.formatDuration()} · 奖励 +${task.rewardSeconds.formatDuration()}"
            },
            onSwitchActivity = pauseAndReturnToCenter,
            actions = {
                EarnActiveRowContent(
                    store = store,
                    task = task,
                    settledSessionId = settledSessionId,
                    settleActiveTask = settleActiveTask,
                    recording = recording,
                    isLearning = isLearning,
                    elapsedSeconds = elapsedSeconds,
                    startedAtElapsed = startedAtElapsed,
                    activeSession = activeSession,
                    completionMessage = completionMessage,
                )
            },
            hint = { EarnAbandonButtonContent(recording = recording, confirmAbandon = confirmAbandon) },
            completionMessage = completionMessage.value,
            completionHighlight = goalReached,
        )
    } else {
        ScreenHeader(
            title = "赚时间",
            subtitle = "完成真实活动，换取可用时间。",
        )
        Spacer(Modifier.height(10.dp))
        // The student strip is used only when both the student view and the earned bonus are
        // known. Otherwise the generic wallet strip shows today's earnings and the wallet's
        // available seconds.
        if (studentToday != null && studentEarnedBonusSeconds != null) {
            StudentEarnStatusStrip(
                learnedCountToday = studentToday.learnedCountToday,
                studentEarnedBonusSeconds = studentEarnedBonusSeconds,
                remainingEntertainmentSeconds = studentToday.remainingEntertainmentSeconds,
                creditedReward = creditedRewardSeconds.value.takeIf { completedTask.value != null },
            )
        } else {
            EarnStatusStrip(
                earnedToday = earnedToday.value,
                availableSeconds = state.wallet.availableSeconds,
                creditedReward = creditedRewardSeconds.value.takeIf { completedTask.value != null },
            )
        }
        Spacer(Modifier.height(16.dp))
        // Shown only when a running task is set, meaning a session that exists but is not the
        // selected task on screen. Its remaining time is clamped at zero like the active view's.
        runningTask.value?.let { runTask ->
            val remaining = (runTask.durationSeconds - runningSeconds.value)
                .coerceAtLeast(0L)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(goldenCardShape)
                    .background(MyTimeColors.cardOnPlain)
                    .padding(18.dp),
            ) {
                Text(
                    text = "继续${runTask.title}",
                    style = MyTimeText.cardTitle.copy(fontSize = 17.sp),
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = "剩余 ${remaining.formatClock()}",
                        modifier = Modifier.weight(1f),
                        style = MyTimeText.cardValue.copy(fontSize = 26.sp),
                    )
                    Text(
                        text = "已完成 ${runningSeconds.value.formatDuration()}",
                        style = MyTimeText.caption,
                    )
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Continuing moves the running task into active mode, seeded with its counted
                    // seconds.
                    GoldenPillButton(
                        text = "继续",
                        onClick = {
                            continueRunningTask(
                                runTask = runTask,
                                store = store,
                                completedTask = completedTask,
                                creditedRewardSeconds = creditedRewardSeconds,
                                completionMessage = completionMessage,
                                studentBonusSeconds = studentBonusSeconds,
                                selectedTask = selectedTask,
                                runningSeconds = runningSeconds,
                                elapsedSeconds = elapsedSeconds,
                                activeSession = activeSession,
                                startedAtElapsed = startedAtElapsed,
                                isLearning = isLearning,
                            )
                        },
                        modifier = Modifier.weight(1f),
                    )
                    // Abandoning from this card first clears the persisted running session. It
                    // then logs the event and resets only the in-memory running fields, leaving
                    // `selectedTask` and `activeSession` untouched.
                    OutlinedButton(
                        onClick = {
                            store.saveRunningEarnSession(null)
                            EarnTrace.log("ABANDON", null, "screen=earn from=continue_strip")
                            runningTask.value = null
                            runningSeconds.value = 0L
                        },
                        modifier = Modifier.height(44.dp),
                        shape = goldenPillShape,
                    ) {
                        Text("放弃")
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
        }

        SectionTitle("选择一项活动")
        Spacer(Modifier.height(8.dp))
        // The note appears only when the gate returns text for the current build's debug flag.
        DevPreviewGate.note(BuildConfig.DEBUG)?.let { note ->
            Text(
                text = note,
                style = MyTimeText.caption.copy(fontSize = 11.sp),
                color = MyTimeColors.textSecondary,
            )
            Spacer(Modifier.height(6.dp))
        }
        // The capacity, active-session and student-bonus notes below are written by
        // `startEarnTask` and the caller. Each one is drawn only while non-null.
        capacityMessage.value?.let { message ->
            Text(
                text = message,
                style = MyTimeText.caption,
                color = MyTimeColors.warning,
            )
            Spacer(Modifier.height(6.dp))
        }
        activeSessionMessage.value?.let { message ->
            Text(
                text = message,
                style = MyTimeText.caption,
                color = MyTimeColors.warning,
            )
            Spacer(Modifier.height(6.dp))
        }
        studentBonusSeconds.value?.let { bonus ->
            Text(
                text = "学生模式 · 娱乐时间 +${formatMinutesOrSeconds(bonus)}",
                style = MyTimeText.caption,
                color = MyTimeColors.positive,
            )
            Spacer(Modifier.height(6.dp))
        }
        // Dismissing the acknowledgement clears the completed task, the credited reward and the
        // student bonus together. `completionMessage` is not reset here.
        completedTask.value?.let { task ->
            CompletionAck(
                title = task.title,
                creditedSeconds = creditedRewardSeconds.value ?: 0L,
                onDismiss = {
                    completedTask.value = null
                    creditedRewardSeconds.value = null
                    studentBonusSeconds.value = null
                },
            )
            Spacer(Modifier.height(14.dp))
        }

        // 听力、阅读入口：打开各自页面，不在这里开始赚时间会话。
        val recentListeningLine = recentListeningLine.value
        // Listening delegates to the caller's `openLocalStudy`, so no session is created from this
        // card.
        ActivityEntryCard(
            title = "听力",
            subtitle = recentListeningLine ?: "听一段音频，专注跟下来",
            subtitleSecondary = "支持变速 · ±15 秒回退",
            logoVisualKey = MedalVisualKey.SOUNDWAVE,
            actionLabel = "开始",
            onAction = openLocalStudy,
        )
        Spacer(Modifier.height(10.dp))
        val recentReadingLine = recentReadingLine.value
        // Reading launches `ReadingActivity` with an explicit intent built from the supplied
        // context.
        ActivityEntryCard(
            title = "阅读",
            subtitle = recentReadingLine ?: "打开本地资料，安静读一会儿",
            subtitleSecondary = "支持 PDF · TXT",
            logoVisualKey = MedalVisualKey.BOOK,
            actionLabel = "开始",
            onAction = { context.startActivity(Intent(context, ReadingActivity::class.java)) },
        )

        // One card per task, preceded by a spacer. Disabled tasks hide both the target and the
        // reward and show the disabled label in place of the start action.
        tasks.forEach { earnTask ->
            Spacer(Modifier.height(10.dp))
            ActivityEntryCard(
                title = earnTask.title,
                subtitle = earnTask.subtitle,
                subtitleSecondary = if (earnTask.enabled) {
                    "目标 ${earnTask.durationSeconds.formatDuration()}"
                } else {
                    null
                },
                rewardSeconds = if (earnTask.enabled) earnTask.rewardSeconds else null,
                logoVisualKey = earnTask.visualKey,
                actionLabel = "开始",
                onAction = {
                    startEarnTask(
                        store = store,
                        task = earnTask,
                        tasks = tasks,
                        activityActor = activityActor,
                        completedTask = completedTask,
                        creditedRewardSeconds = creditedRewardSeconds,
                        completionMessage = completionMessage,
                        studentBonusSeconds = studentBonusSeconds,
                        activeSessionMessage = activeSessionMessage,
                        capacityMessage = capacityMessage,
                        selectedTask = selectedTask,
                        elapsedSeconds = elapsedSeconds,
                        activeSession = activeSession,
                        startedAtElapsed = startedAtElapsed,
                        isLearning = isLearning,
                    )
                },
                actionEnabled = earnTask.enabled,
                disabledActionLabel = "暂未开放",
            )
        }
        Spacer(Modifier.height(18.dp))

        // Recent activity list; the empty state explains what will show up here.
        Text(
            text = "最近活动",
            style = MyTimeText.caption.copy(fontSize = 13.sp),
            color = MyTimeColors.textSecondary,
        )
        // With no facts, a single explanatory line replaces the card, and the spacer above the
        // card is skipped.
        if (recentFacts.value.isEmpty()) {
            Text(
                text = "还没有活动记录。完成第一个活动后，会在这里看到最近做了什么。",
                style = MyTimeText.caption,
                color = MyTimeColors.textSecondary,
            )
        } else {
            Spacer(Modifier.height(8.dp))
            GoldenCard(color = MyTimeColors.cardOnPlain) {
                // The whole state holder is passed down rather than its current value.
                RecentFactsList(facts = recentFacts)
            }
        }

        // Entry to the full activity-history page.
        Spacer(Modifier.height(10.dp))
        Text(
            text = "查看活动记录 ›",
            modifier = Modifier.clickable { onOpenHistory() },
            color = MyTimeColors.primary,
            style = MyTimeText.caption.copy(fontSize = 14.sp),
        )
    }

    // The dialog is composed only while `confirmAbandon` is true. Tapping outside or pressing back
    // only hides it. The confirm button receives every session, timer and running-task state, so
    // that it can reset them together.
    confirmAbandon.value.let { visible ->
        if (visible) {
            AlertDialog(
                onDismissRequest = { confirmAbandon.value = false },
                confirmButton = {
                    AbandonDialogConfirm(
                        store = store,
                        activeSession = activeSession,
                        startedAtElapsed = startedAtElapsed,
                        isLearning = isLearning,
                        selectedTask = selectedTask,
                        elapsedSeconds = elapsedSeconds,
                        confirmAbandon = confirmAbandon,
                        runningTask = runningTask,
                        runningSeconds = runningSeconds,
                        activeSessionMessage = activeSessionMessage,
                    )
                },
                dismissButton = { AbandonDialogDismiss(confirmAbandon) },
                title = { AbandonDialogTitle() },
                text = { AbandonDialogBody() },
            )
        }
    }

    // The medal dialog stays up until dismissed, which clears `newlyUnlockedMedal`.
    newlyUnlockedMedal.value?.let { medal ->
        MedalUnlockDialog(
            medal = medal,
            onDismiss = { newlyUnlockedMedal.value = null },
        )
    }

    Spacer(Modifier.height(80.dp))
}

/**
 * Resumes the stored running session as the selected task. It first clears leftover completion
 * state so the list-mode acknowledgement does not linger. The session object is reloaded from the
 * store instead of being kept from when the card was built.
 */
private fun continueRunningTask(
    runTask: EarnUiTask,
    store: ProductionWalletStore,
    completedTask: MutableState<EarnUiTask?>,
    creditedRewardSeconds: MutableState<Long?>,
    completionMessage: MutableState<String?>,
    studentBonusSeconds: MutableState<Long?>,
    selectedTask: MutableState<EarnUiTask?>,
    runningSeconds: MutableState<Long>,
    elapsedSeconds: MutableState<Long>,
    activeSession: MutableState<EarnSession?>,
    startedAtElapsed: MutableState<Long?>,
    isLearning: MutableState<Boolean>,
) {
    completedTask.value = null
    creditedRewardSeconds.value = null
    completionMessage.value = null
    studentBonusSeconds.value = null
    selectedTask.value = runTask
    // The elapsed time continues from the running card's count, so the active view picks up where
    // that card left off.
    elapsedSeconds.value = runningSeconds.value
    activeSession.value = store.loadRunningEarnSession()
    // Back-dates the start by the counted time in milliseconds. For example, 120 seconds at a
    // clock of 1,000,000 ms gives 880,000, so `now - startedAt` immediately reads 120 seconds
    // again.
    startedAtElapsed.value = SystemClock.elapsedRealtime() - runningSeconds.value * 1000
    isLearning.value = true
}

/**
 * Decides whether tapping a task card blocks, resumes or starts a session. Only the start-new path
 * with free wallet capacity creates a new session through `EarnManager`.
 */
private fun startEarnTask(
    store: ProductionWalletStore,
    task: EarnUiTask,
    tasks: List<EarnUiTask>,
    activityActor: ActivityActorContext,
    completedTask: MutableState<EarnUiTask?>,
    creditedRewardSeconds: MutableState<Long?>,
    completionMessage: MutableState<String?>,
    studentBonusSeconds: MutableState<Long?>,
    activeSessionMessage: MutableState<String?>,
    capacityMessage: MutableState<String?>,
    selectedTask: MutableState<EarnUiTask?>,
    elapsedSeconds: MutableState<Long>,
    activeSession: MutableState<EarnSession?>,
    startedAtElapsed: MutableState<Long?>,
    isLearning: MutableState<Boolean>,
) {
    // Completion state is cleared before the decision, so it is gone even when the start turns out
    // to be blocked.
    completedTask.value = null
    creditedRewardSeconds.value = null
    completionMessage.value = null
    studentBonusSeconds.value = null
    // The decision is made against the persisted running session, not the in-memory
    // `activeSession`.
    val loadedSession = store.loadRunningEarnSession()
    when (val decision = guardEarnSessionStart(loadedSession, task.id)) {
        is EarnSessionStartDecision.BlockedByDifferentSession -> {
            // The blocking session's title is looked up in the current task list. The generic
            // label is the fallback when that task id is not in the list.
            val runningTaskTitle = tasks.firstOrNull { it.id == decision.session.taskId }?.title
                ?: "当前活动"
            activeSessionMessage.value = "$runningTaskTitle 正在进行，请先结束当前活动。"
            capacityMessage.value = null
            // A blocked start leaves `selectedTask` unset, so the screen stays in list mode with
            // the warning shown.
            EarnTrace.log("START_BLOCKED", decision.session, "screen=earn target=${task.id}")
        }
        is EarnSessionStartDecision.ResumeExisting -> {
            activeSessionMessage.value = null
            capacityMessage.value = null
            selectedTask.value = task
            // Resuming takes the stored session's active seconds as the elapsed time. The start
            // time is then back-dated the same way `continueRunningTask` does.
            elapsedSeconds.value = decision.session.activeSeconds
            activeSession.value = decision.session
            startedAtElapsed.value = SystemClock.elapsedRealtime() - elapsedSeconds.value * 1000
            isLearning.value = true
            EarnTrace.log("RESUME", decision.session, "screen=earn task=${task.id}")
        }
        EarnSessionStartDecision.StartNew -> {
            // Even when the store reports nothing to resume, an in-memory session for this same
            // task is reused before a new one is created. The trace tags this case with
            // `source=memory`.
            val sameTaskSession = activeSession.value
                ?.takeIf { it.taskId == task.id }
            if (sameTaskSession != null) {
                activeSessionMessage.value = null
                capacityMessage.value = null
                selectedTask.value = task
                elapsedSeconds.value = sameTaskSession.activeSeconds
                activeSession.value = sameTaskSession
                startedAtElapsed.value = SystemClock.elapsedRealtime() - elapsedSeconds.value * 1000
                isLearning.value = true
                EarnTrace.log("RESUME", sameTaskSession, "screen=earn task=${task.id} source=memory")
                return
            }
            // The free capacity is the wallet ceiling minus the currently available seconds,
            // floored at zero. For example, a 3600-second ceiling with 3300 available leaves 300.
            // A 600-second reward then triggers the partial-credit note, while 3700 available
            // clamps to 0 and blocks the start.
            val availableSpace = (
                store.loadMaxAvailableSeconds() - store.uiState.value.wallet.availableSeconds
            ).coerceAtLeast(0L)
            // When the wallet is full, the function returns before selecting the task or starting
            // any session.
            if (availableSpace == 0L) {
                activeSessionMessage.value = null
                capacityMessage.value = "当前可用时间已达到上限，使用一些时间后再来赚取"
                return
            }
            activeSessionMessage.value = null
            // The warning is set only when the reward exceeds the free capacity. Otherwise any
            // earlier capacity warning is cleared.
            capacityMessage.value =
                if (availableSpace < task.rewardSeconds) {
                    "当前最多还能获得 ${availableSpace.formatDuration()}，本次奖励会按实际容量入账"
                } else {
                    null
                }
            // The task is selected and elapsed time reset before the session is created. This way
            // the active view opens at zero.
            selectedTask.value = task
            elapsedSeconds.value = 0L
            // Opening the activity starts a session immediately.
            val session = EarnManager(store = store).startSession(
                EarnTask(
                    id = task.id,
                    title = task.title,
                    earnType = task.type,
                    targetDurationSeconds = task.durationSeconds,
                    rewardSeconds = task.rewardSeconds,
                    createdAt = System.currentTimeMillis(),
                ),
                actor = activityActor,
            )
            EarnTrace.log("START", session, "screen=earn learning=true")
            activeSession.value = session
            // A fresh session starts counting from now with no back-dating, since elapsed time was
            // just set to zero.
            startedAtElapsed.value = SystemClock.elapsedRealtime()
            isLearning.value = true
        }
    }
}
