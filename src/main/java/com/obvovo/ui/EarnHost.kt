/*
 * Hosts the earn tab. EarnTab keeps every piece of screen state as remembered MutableState and
 * hands the holders to EarnScreen, which reads and writes them directly. A resume effect brings
 * back a stored running session and reloads the actor, today's totals and the recent lines. A
 * ticker derives elapsed seconds from a back-dated monotonic start and saves them into the stored
 * session. Settlement writes the timer into the stored session, asks EarnManager to complete it,
 * records an ActivityFact and resets the running state, and settleOnChange runs it at most once
 * per session id. The remaining composables are the pieces EarnScreen assembles: status strips,
 * entry cards, the active shell and the abandon dialog.
 */
package com.obvovo.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.BuildConfig
import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityActorType
import com.obvovo.activity.ActivityFact
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityProjection
import com.obvovo.activity.ActivityType
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.earn.EarnActivityType
import com.obvovo.earn.EarnManager
import com.obvovo.earn.EarnSession
import com.obvovo.earn.EarnTrace
import com.obvovo.medal.MedalArtwork
import com.obvovo.medal.MedalDefinition
import com.obvovo.medal.MedalEvaluator
import com.obvovo.medal.MedalTier
import com.obvovo.medal.MedalVisualKey
import com.obvovo.student.ActivityActorResolver
import com.obvovo.student.StudentEntertainmentStoreProvider
import com.obvovo.student.StudentOwnershipStoreProvider
import com.obvovo.student.StudentProfileStoreProvider
import com.obvovo.student.StudentRewardPolicy
import com.obvovo.student.StudentTodayProjection
import com.obvovo.student.StudentTodayView
import com.obvovo.student.StudentUsageStoreProvider
import com.obvovo.student.formatMinutesOrSeconds
import com.obvovo.timeeconomy.TimeEconomyManager
import com.obvovo.timeeconomy.TimeEconomyPolicy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The timed activities of the earn tab; durations from TimeEconomyPolicy, reward = duration. */
internal fun earnTasks(): List<EarnUiTask> {
    // The DEBUG flag lets the policy return different durations in debug builds. The task ids are
    // fixed strings, and stored sessions are matched back to these tasks through their taskId.
    val p = TimeEconomyPolicy.parameters(BuildConfig.DEBUG)
    return listOf(
        EarnUiTask("focus-25", "专注", "放下手机，专心做一件事", p.focusDurationSeconds, p.focusDurationSeconds,
            EarnActivityType.FOCUS, ActivityType.FOCUS, MedalVisualKey.FOCUSRING),
        EarnUiTask("exercise-30", "运动", "起身活动，跑步、拉伸都算", p.exerciseDurationSeconds, p.exerciseDurationSeconds,
            EarnActivityType.FOCUS, ActivityType.EXERCISE, MedalVisualKey.PULSE),
        EarnUiTask("study-45", "学习", "完成一段学习任务", p.studyDurationSeconds, p.studyDurationSeconds,
            EarnActivityType.LESSON, ActivityType.STUDY, MedalVisualKey.ASCENT),
    )
}

/**
 * Loads the wallet on the IO dispatcher and returns only its earned-today figure.
 */
internal suspend fun todayEarnedSeconds(store: ProductionWalletStore): Long =
    withContext(Dispatchers.IO) { store.loadWallet().earnedTodaySeconds }

/** The 赚时间 tab: owns EarnScreen's state, the one-second ticker and the settlement. */
@Composable
internal fun EarnTab(navigate: (String) -> Unit) {
    val context = LocalContext.current
    // remember fetches the store once for this composition, and later recompositions reuse the
    // same instance.
    val store = remember { ProductionWalletStoreProvider.get(context.applicationContext) }
    // collectAsState turns the store's uiState into Compose state, so any wallet change recomposes
    // the tab.
    val state by store.uiState.collectAsState()
    val scope = rememberCoroutineScope()
    val tasks = remember { earnTasks() }
    // Stays ADULT until reload has resolved the real actor.
    val actor = remember { mutableStateOf(ActivityActorContext.ADULT) }
    val studentEarnedBonus = remember { mutableStateOf<Long?>(null) }
    val studentToday = remember { mutableStateOf<StudentTodayView?>(null) }
    val selectedTask = remember { mutableStateOf<EarnUiTask?>(null) }
    // The timer's whole seconds. The ticker writes it, and settlement, the pause lambda and
    // onDispose read it.
    val elapsedSeconds = remember { mutableStateOf(0L) }
    val isLearning = remember { mutableStateOf(false) }
    val activeSession = remember { mutableStateOf<EarnSession?>(null) }
    // An elapsedRealtime value back-dated by the seconds already done. While it is null the ticker
    // loop breaks, so the time stands still.
    val startedAtElapsed = remember { mutableStateOf<Long?>(null) }
    val confirmAbandon = remember { mutableStateOf(false) }
    val earnedToday = remember { mutableStateOf(0L) }
    val completedTask = remember { mutableStateOf<EarnUiTask?>(null) }
    val creditedRewardSeconds = remember { mutableStateOf<Long?>(null) }
    val completionMessage = remember { mutableStateOf<String?>(null) }
    val capacityMessage = remember { mutableStateOf<String?>(null) }
    val activeSessionMessage = remember { mutableStateOf<String?>(null) }
    // runningTask and runningSeconds describe a session that is stored but not on screen. They
    // drive the resume strip in the list view.
    val runningTask = remember { mutableStateOf<EarnUiTask?>(null) }
    val runningSeconds = remember { mutableStateOf(0L) }
    val studentBonusSeconds = remember { mutableStateOf<Long?>(null) }
    // Holds the id of the last session that settleOnChange settled, so the same session is never
    // auto-settled twice.
    val settledSessionId = remember { mutableStateOf<String?>(null) }
    val recording = remember { mutableStateOf(false) }
    val recentListeningLine = remember { mutableStateOf<String?>(null) }
    val recentReadingLine = remember { mutableStateOf<String?>(null) }
    val recentFacts = remember { mutableStateOf<List<ActivityFact>>(emptyList()) }
    val newlyUnlockedMedal = remember { mutableStateOf<MedalDefinition?>(null) }

    // Refreshes everything shown around the task list. The actor is resolved first because the
    // fact and student queries below are scoped by it.
    suspend fun reload() {
        val who = withContext(Dispatchers.IO) {
            // Any failure while resolving falls back to ADULT, so the tab still loads.
            runCatching {
                ActivityActorResolver.resolve(
                    StudentOwnershipStoreProvider.get(context).snapshot(),
                    StudentProfileStoreProvider.get(context).activeProfileId(),
                )
            }.getOrDefault(ActivityActorContext.ADULT)
        }
        actor.value = who
        // Fills the 今日已赚 figure of the wallet strip.
        earnedToday.value = earnTodaySeconds(store)
        recentFacts.value = withContext(Dispatchers.IO) { recentActivityFacts(context, who) }
        // If the reading hint fails, the line stays null and the reading card shows its default
        // subtitle.
        recentReadingLine.value = runCatching { resumeReadingHint(context) }.getOrNull()
        // Picks the most recently played study record. Records whose lastPlayedAt is 0 are
        // skipped, and when none remain the line is null.
        recentListeningLine.value = withContext(Dispatchers.IO) { studyRecords(context) }.values
            .filter { it.lastPlayedAt > 0L }.maxByOrNull { it.lastPlayedAt }
            ?.let { "上次已听 ${formatDuration(it.effectiveSeconds)} · 接着听" }
        // Student figures are computed only for a student actor. For other actors both values are
        // cleared, so EarnScreen falls back to the wallet strip.
        if (who.actorType == ActivityActorType.STUDENT) {
            // The bonus is computed once and returned in a pair with the projection, so both
            // values come from the same facts and rules.
            val (today, earned) = withContext(Dispatchers.IO) {
                val (start, end) = ActivityProjection.dayBounds()
                val facts = ActivityProjection.todayFactsFor(context, who.scope)
                val entertainment = StudentEntertainmentStoreProvider.get(context)
                val rules = entertainment.snapshot()
                val bonus = StudentRewardPolicy.earnedBonusToday(facts, rules)
                StudentTodayProjection.project(
                    configured = rules.configured,
                    limitSeconds = entertainment.effectiveLimitSeconds(rules),
                    tempAllowSeconds = rules.tempAllowSeconds,
                    earnedBonusSeconds = bonus,
                    consumedEntertainmentSeconds = StudentUsageStoreProvider.get(context).snapshotToday(),
                    facts = facts,
                    dayStartMs = start,
                    dayEndMs = end,
                ) to bonus
            }
            studentToday.value = today
            studentEarnedBonus.value = earned
        } else {
            studentToday.value = null
            studentEarnedBonus.value = null
        }
    }

    // A session left running (app killed, tab left) comes back as the resume strip. Each resume
    // reloads too: the reader and the study player close over this tab.
    LaunchedEffect(rememberResumeTick()) {
        val session = withContext(Dispatchers.IO) { recoverRunningSession(store) }
        // A recovered session becomes the resume strip only when no task is on screen, so a run in
        // progress is not replaced.
        if (session != null && selectedTask.value == null) {
            // A taskId that matches no task leaves runningTask null, and then no strip shows.
            runningTask.value = tasks.firstOrNull { it.id == session.taskId }
            runningSeconds.value = session.activeSeconds
        }
        reload()
    }

    // The ticker: elapsed time from the back-dated start, saved into the stored session each
    // second so a killed app resumes where it stopped.
    LaunchedEffect(selectedTask.value, isLearning.value) {
        // The loop ends as soon as the task is cleared or learning stops. A change to either key
        // also restarts the effect.
        while (selectedTask.value != null && isLearning.value) {
            val start = startedAtElapsed.value ?: break
            // Example: a start 90 500 ms before now gives 90, because integer division drops the
            // part second. coerceAtLeast turns a start later than now into 0.
            val elapsed = (SystemClock.elapsedRealtime() - start).coerceAtLeast(0L) / 1000L
            // The store is written only when the whole-second count changes.
            if (elapsed != elapsedSeconds.value) {
                elapsedSeconds.value = elapsed
                // With no active session, only the on-screen count moves and nothing is saved.
                activeSession.value?.let { store.saveRunningEarnSession(it.copy(activeSeconds = elapsed)) }
            }
            delay(1_000L)
        }
    }

    // The settle label lets the early returns leave just this lambda.
    val settleActiveTask: (EarnUiTask?) -> Unit = settle@{ task ->
        val session = activeSession.value
        if (task == null || session == null) return@settle
        val elapsed = elapsedSeconds.value
        // The wallet balance is read before completion. The credit shown is the difference
        // afterwards, so it reflects what actually landed.
        val before = store.loadWallet().availableSeconds
        // completeSession judges the stored activeSeconds, so the UI's timer is saved first.
        store.saveRunningEarnSession(session.copy(activeSeconds = elapsed))
        // A thrown exception is treated like a null result: both count as a rejection.
        val completed = runCatching {
            EarnManager(TimeEconomyManager(store = store), store).completeSession(session.id)
        }.getOrNull()
        EarnTrace.log(if (completed == null) "COMPLETE_REJECTED" else "COMPLETE_ACCEPTED", session, "screen=earn")
        // On rejection the task stays selected and the timer keeps running with a message.
        // settleOnChange has already stored this session's id, so it will not retry the same
        // session.
        if (completed == null) {
            completionMessage.value = "本次结算未成功，请稍后再试"
            return@settle
        }
        val who = actor.value
        // The fact records the timer's seconds, not the target. A 1 500 s target that ran to 1 620
        // s records 1 620.
        val fact = ActivityFact(task.activityType, task.title, elapsed, System.currentTimeMillis(), who.actorType, who.profileId)
        ActivityFactsStore.record(context, fact)
        // Example: 6 600 s before and 7 200 s after gives 600, even if the task's reward is
        // larger. A balance that dropped in the meantime shows 0, not a negative number.
        creditedRewardSeconds.value = (store.loadWallet().availableSeconds - before).coerceAtLeast(0L)
        // Only students get a bonus figure. A null value hides the student bonus line on the list.
        studentBonusSeconds.value = if (who.actorType == ActivityActorType.STUDENT) {
            StudentRewardPolicy.rewardSeconds(fact, TimeEconomyPolicy.studentRewardRatioPercent)
        } else {
            null
        }
        // completedTask stays set so the acknowledgement card shows. Clearing selectedTask and
        // isLearning also ends the ticker loop.
        completedTask.value = task
        selectedTask.value = null
        isLearning.value = false
        activeSession.value = null
        startedAtElapsed.value = null
        elapsedSeconds.value = 0L
        completionMessage.value = null
        runningTask.value = null
        runningSeconds.value = 0L
        // Only the first medal the reconcile returns is shown. Any failure means no dialog
        // appears.
        newlyUnlockedMedal.value = runCatching {
            MedalEvaluator.reconcile(context, ActivityProjection.sessionsFor(context, who.scope)).firstOrNull()
        }.getOrNull()
        // The lambda cannot suspend, so reload is launched on the remembered scope. This picks up
        // the fact just recorded and the new totals.
        scope.launch { reload() }
    }

    // Leaving the tab keeps the session stored with its elapsed time; the resume strip offers it.
    DisposableEffect(Unit) {
        // This runs when the tab leaves composition. Unlike the switch-activity path, it does not
        // set paused on the stored session.
        onDispose {
            activeSession.value?.let { store.saveRunningEarnSession(it.copy(activeSeconds = elapsedSeconds.value)) }
        }
    }

    MyTimePage {
        // EarnScreen receives the MutableState holders themselves, so its handlers write straight
        // into this tab's state.
        EarnScreen(
            state = state,
            store = store,
            activityActor = actor.value,
            context = context,
            studentToday = studentToday.value,
            studentEarnedBonusSeconds = studentEarnedBonus.value,
            tasks = tasks,
            selectedTask = selectedTask,
            elapsedSeconds = elapsedSeconds,
            isLearning = isLearning,
            activeSession = activeSession,
            startedAtElapsed = startedAtElapsed,
            confirmAbandon = confirmAbandon,
            earnedToday = earnedToday,
            completedTask = completedTask,
            creditedRewardSeconds = creditedRewardSeconds,
            completionMessage = completionMessage,
            capacityMessage = capacityMessage,
            activeSessionMessage = activeSessionMessage,
            runningTask = runningTask,
            runningSeconds = runningSeconds,
            studentBonusSeconds = studentBonusSeconds,
            settledSessionId = settledSessionId,
            recording = recording,
            recentListeningLine = recentListeningLine,
            recentReadingLine = recentReadingLine,
            recentFacts = recentFacts,
            newlyUnlockedMedal = newlyUnlockedMedal,
            settleActiveTask = settleActiveTask,
            pauseAndReturnToCenter = {
                activeSession.value?.let { session ->
                    store.saveRunningEarnSession(session.copy(activeSeconds = elapsedSeconds.value, paused = true))
                    // The paused session is copied into the resume-strip fields. Without a
                    // session, switching only leaves the shell and no strip appears.
                    runningTask.value = selectedTask.value
                    runningSeconds.value = elapsedSeconds.value
                }
                isLearning.value = false
                startedAtElapsed.value = null
                selectedTask.value = null
            },
            openLocalStudy = { navigate("local_study") },
            onOpenHistory = { navigate("history") },
        )
    }
}

/** Auto-settles once per session when the goal is reached while the timer runs. */
internal fun settleOnChange(
    settledSessionId: MutableState<String?>,
    settleActiveTask: (EarnUiTask?) -> Unit,
    selectedTask: MutableState<EarnUiTask?>,
    isLearning: MutableState<Boolean>,
    activeSession: MutableState<EarnSession?>,
    elapsedSeconds: MutableState<Long>,
) {
    val task = selectedTask.value ?: return
    val session = activeSession.value ?: return
    // Example: a 1 500 s target settles at elapsed 1 500 while running. At 1 499, while paused, or
    // for the same session id again, it returns without settling.
    if (!isLearning.value || elapsedSeconds.value < task.durationSeconds || session.id == settledSessionId.value) return
    // The id is stored before the call, so an effect restart during settlement finds it and does
    // nothing.
    settledSessionId.value = session.id
    settleActiveTask(task)
}

/**
 * Lays out a running task: a title row with the switch action, a card with the state, clock,
 * progress and subtext, the caller's action row, a hint slot and an optional message.
 */
@Composable
internal fun ColumnScope.ActiveActivityShell(
    title: String,
    timeText: String,
    progress: Float,
    isLearning: Boolean,
    subText: String,
    onSwitchActivity: () -> Unit,
    actions: @Composable RowScope.() -> Unit,
    hint: @Composable () -> Unit,
    completionMessage: String?,
    completionHighlight: Boolean,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MyTimeText.pageTitle, modifier = Modifier.weight(1f))
        GoldenTextAction("切换活动", onSwitchActivity)
    }
    Spacer(Modifier.height(24.dp))
    GoldenCard {
        Text(if (isLearning) "进行中" else "已暂停", style = MyTimeText.caption)
        Text(timeText, style = MyTimeText.bigBalance)
        Spacer(Modifier.height(10.dp))
        // Progress is clamped to 0..1, so running past the goal shows a full bar. Example: 1 800
        // of 1 500 s gives 1.2, which becomes 1.
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = MyTimeColors.primary,
        )
        Spacer(Modifier.height(10.dp))
        Text(subText, style = MyTimeText.cardBody)
    }
    Spacer(Modifier.height(16.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), content = actions)
    Spacer(Modifier.height(6.dp))
    hint()
    completionMessage?.let {
        // The message is shown in the positive colour when completionHighlight is set, and in the
        // warning colour otherwise.
        Text(it, style = MyTimeText.caption, color = if (completionHighlight) MyTimeColors.positive else MyTimeColors.warning)
    }
}

@Composable
internal fun EarnActiveButtonLabel(isLearning: MutableState<Boolean>) {
    // Shows 暂停 while the timer runs and 继续 while it is paused.
    Text(if (isLearning.value) "暂停" else "继续")
}

@Composable
internal fun EarnAbandonButtonLabel() {
    Text("放弃本次", color = MyTimeColors.textSecondary)
}

@Composable
internal fun EarnStatusStrip(earnedToday: Long, availableSeconds: Long, creditedReward: Long?) {
    // Two equal columns for today's earnings and the available balance. The credit line appears
    // only when creditedReward is non-null.
    GoldenCard(color = MyTimeColors.cardOnPlain) {
        Row(Modifier.fillMaxWidth()) {
            StripFigure("今日已赚", formatDuration(earnedToday), Modifier.weight(1f))
            StripFigure("可用时间", formatDuration(availableSeconds), Modifier.weight(1f))
        }
        creditedReward?.let { Text("本次 +${formatDuration(it)}", style = MyTimeText.caption, color = MyTimeColors.positive) }
    }
}

@Composable
internal fun StudentEarnStatusStrip(
    learnedCountToday: Int,
    studentEarnedBonusSeconds: Long,
    remainingEntertainmentSeconds: Long,
    creditedReward: Long?,
) {
    // Entertainment figures use formatMinutesOrSeconds, while the per-run credit line uses
    // formatDuration like the wallet strip.
    GoldenCard(color = MyTimeColors.cardOnPlain) {
        Row(Modifier.fillMaxWidth()) {
            StripFigure("今日学习", "$learnedCountToday 次", Modifier.weight(1f))
            StripFigure("已赚娱乐时间", formatMinutesOrSeconds(studentEarnedBonusSeconds), Modifier.weight(1f))
            StripFigure("剩余娱乐时间", formatMinutesOrSeconds(remainingEntertainmentSeconds), Modifier.weight(1f))
        }
        creditedReward?.let { Text("本次 +${formatDuration(it)}", style = MyTimeText.caption, color = MyTimeColors.positive) }
    }
}

@Composable
private fun StripFigure(label: String, value: String, modifier: Modifier) {
    // Shows the label above the value. The caller's modifier carries the weight that makes the
    // columns equal.
    Column(modifier) {
        Text(label, style = MyTimeText.caption)
        Text(value, style = MyTimeText.cardValue)
    }
}

@Composable
internal fun ActivityEntryCard(
    title: String,
    subtitle: String,
    subtitleSecondary: String?,
    logoVisualKey: MedalVisualKey,
    actionLabel: String,
    onAction: () -> Unit,
    rewardSeconds: Long? = null,
    actionEnabled: Boolean = true,
    disabledActionLabel: String? = null,
) {
    GoldenCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MedalArtwork(logoVisualKey, true, MedalTier.BRONZE, size = 44.dp)
            Spacer(Modifier.size(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MyTimeText.cardTitle)
                Text(subtitle, style = MyTimeText.caption)
                subtitleSecondary?.let { Text(it, style = MyTimeText.caption.copy(fontSize = 11.sp)) }
                // The reward line appears only when rewardSeconds is passed.
                rewardSeconds?.let { Text("奖励 +${formatDuration(it)}", style = MyTimeText.caption, color = MyTimeColors.positive) }
            }
            // A disabled card shows disabledActionLabel, or actionLabel when that is null, on a
            // button that cannot be pressed.
            GoldenPillButton(
                text = if (actionEnabled) actionLabel else disabledActionLabel ?: actionLabel,
                onClick = onAction,
                enabled = actionEnabled,
            )
        }
    }
}

@Composable
internal fun CompletionAck(title: String, creditedSeconds: Long, onDismiss: () -> Unit) {
    // Only displays the result. Clearing completedTask and the credit is left to onDismiss.
    GoldenCard(color = MyTimeColors.cardOnPlain) {
        Text("已完成$title", style = MyTimeText.cardTitle)
        Text("获得 +${formatDuration(creditedSeconds)} 可用时间", style = MyTimeText.cardBody, color = MyTimeColors.positive)
        GoldenTextAction("知道了", onDismiss)
    }
}

@Composable
internal fun ColumnScope.RecentFactsList(facts: MutableState<List<ActivityFact>>) {
    // Draws one row per fact in list order. An empty list draws nothing.
    facts.value.forEach { fact ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(fact.title, style = MyTimeText.cardBody, modifier = Modifier.weight(1f))
            Text(formatDuration(fact.seconds), style = MyTimeText.caption)
        }
    }
}

@Composable
internal fun AbandonDialogConfirm(
    store: ProductionWalletStore,
    activeSession: MutableState<EarnSession?>,
    startedAtElapsed: MutableState<Long?>,
    isLearning: MutableState<Boolean>,
    selectedTask: MutableState<EarnUiTask?>,
    elapsedSeconds: MutableState<Long>,
    confirmAbandon: MutableState<Boolean>,
    runningTask: MutableState<EarnUiTask?>,
    runningSeconds: MutableState<Long>,
    activeSessionMessage: MutableState<String?>,
) {
    // Whatever cancelSession does, the stored running session is then set to null, so neither the
    // resume effect nor the strip can bring it back. Every in-memory running field is reset and
    // the dialog closes.
    TextButton(onClick = {
        val session = activeSession.value
        // Cancelling grants nothing; a stored copy that no longer matches is simply cleared.
        session?.let { runCatching { EarnManager(TimeEconomyManager(store = store), store).cancelSession(it.id) } }
        store.saveRunningEarnSession(null)
        EarnTrace.log("ABANDON", session, "screen=earn from=dialog")
        isLearning.value = false
        activeSession.value = null
        startedAtElapsed.value = null
        selectedTask.value = null
        elapsedSeconds.value = 0L
        confirmAbandon.value = false
        runningTask.value = null
        runningSeconds.value = 0L
        activeSessionMessage.value = null
    }) { Text("放弃", color = MyTimeColors.warning) }
}

@Composable
internal fun AbandonDialogDismiss(confirmAbandon: MutableState<Boolean>) {
    // Only closes the dialog. The session, the timer and the stored copy are left as they are.
    TextButton(onClick = { confirmAbandon.value = false }) { Text("继续坚持") }
}

@Composable
internal fun AbandonDialogTitle() {
    Text("放弃本次活动？")
}

@Composable
internal fun AbandonDialogBody() {
    Text("放弃后本次不会获得奖励，已进行的时间也不会保留。")
}
