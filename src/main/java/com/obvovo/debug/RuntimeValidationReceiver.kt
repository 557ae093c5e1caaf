/*
 * Handles debug broadcasts that either script the in-memory RuntimeValidationHarness or act on the
 * production wallet and earn session, then return a harness dump. onReceive reduces the intent
 * action to its lowercase last segment and dispatches on it. Harness actions share the harness
 * clock, economy, store, events list and the coordinator built by "reset", so "reset" must run
 * before "fg", "screen", "recover" or "teardown". The insight_seed actions write known ledger
 * entries for insightDump to summarise. Production actions go through
 * ProductionWalletStoreProvider and EarnSessionController and report through logcat tags instead
 * of harness events.
 */
package com.obvovo.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.obvovo.BlockActivity
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.data.MyTimePreferences
import com.obvovo.data.myTimeDataStore
import com.obvovo.earn.EarnActivityType
import com.obvovo.earn.EarnProgress
import com.obvovo.earn.EarnSessionController
import com.obvovo.earn.EarnTask
import com.obvovo.enforcement.EnforcementCoordinator
import com.obvovo.enforcement.EnforcementListener
import com.obvovo.insight.TimeInsightEngine
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.TimeRangeConfidence
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first

/** Debug receiver that drives [RuntimeValidationHarness] and the production wallet from broadcast actions. */
class RuntimeValidationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the text after the last dot is used, so "pkg.RESET" and "reset" both become
        // "reset". A null action becomes "dump", which matches no branch, so only the harness dump
        // is returned.
        val action = intent.action?.substringAfterLast(".")?.lowercase() ?: "dump"
        when (action) {
            "reset" -> {
                // A long extra of exactly 120 is treated as absent, and the string extra is parsed
                // instead. This lets shell callers pass the value as text; unparsable text falls
                // back to 120.
                val wallet = intent.getLongExtra("wallet", 120L).takeIf { it != 120L } ?: intent.getStringExtra("wallet")?.toLongOrNull() ?: 120L
                // Splits on commas and drops blank pieces but does not trim, so "a, b" yields "a"
                // and " b".
                val packages = intent.getStringExtra("packages")?.split(',')?.filter(String::isNotBlank)?.toSet().orEmpty()
                RuntimeValidationHarness.reset(wallet, packages, intent.getBooleanExtra("realtime", false))
                // A fresh coordinator replaces the previous one on each reset. Every later
                // coordinator action works on the instance built here.
                RuntimeValidationHarness.coordinator = EnforcementCoordinator(
                    RuntimeValidationHarness.clock,
                    listener = object : EnforcementListener {
                        // Records the block in both harness lists before opening BlockActivity, so
                        // the dump shows the block even if the activity never appears.
                        override fun onBlockRequired(packageName: String) {
                            RuntimeValidationHarness.blocks += packageName
                            RuntimeValidationHarness.events += RuntimeValidationHarness.Event("block:$packageName")
                            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is
                            // not an activity. CLEAR_TOP with SINGLE_TOP reuses an existing
                            // BlockActivity instead of stacking copies.
                            context.startActivity(Intent(context, BlockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        }
                    },
                    economyManager = RuntimeValidationHarness.economy,
                    persistenceStore = RuntimeValidationHarness.store
                ) { state -> RuntimeValidationHarness.events += RuntimeValidationHarness.Event(state) }
                RuntimeValidationHarness.coordinator.applyProtection(true, packages, wallet, true)
            }
            "fg" -> RuntimeValidationHarness.coordinator.onWindowStateChanged(intent.getStringExtra("package"), intent.getBooleanExtra("interactive", true))
            "advance" -> {
                // Same fallback as the wallet extra: a long 0 counts as missing, so "seconds" sent
                // as a string is parsed. Missing or bad input advances the clock by 0.
                val seconds = intent.getLongExtra("seconds", 0L).takeIf { it != 0L } ?: intent.getStringExtra("seconds")?.toLongOrNull() ?: 0L
                RuntimeValidationHarness.clock.advance(seconds)
            }
            "screen" -> RuntimeValidationHarness.coordinator.setScreenOn(intent.getBooleanExtra("on", intent.getStringExtra("on") != "false"))
            "recover" -> RuntimeValidationHarness.coordinator.recover(RuntimeValidationHarness.coordinator.currentState)
            "earn_start" -> {
                val taskId = intent.getStringExtra("taskId") ?: "runtime-task"
                // The name is uppercased before lookup, so "focus" matches FOCUS. Unknown names
                // fall back to LESSON instead of throwing.
                val type = intent.getStringExtra("type")?.let { runCatching { EarnActivityType.valueOf(it.uppercase()) }.getOrNull() } ?: EarnActivityType.LESSON
                // One reward value fills both numeric task fields.
                val target = getLongExtraCompat(intent, "reward", 60L)
                val session = RuntimeValidationHarness.earn.startSession(EarnTask(taskId, taskId, type, target, target, createdAt = System.currentTimeMillis()))
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("earn start session=${session.id}")
            }
            "earn_complete" -> {
                val taskId = intent.getStringExtra("taskId") ?: "runtime-task"
                val completionId = intent.getStringExtra("completionId") ?: "$taskId-complete"
                val type = intent.getStringExtra("type")?.let { runCatching { EarnActivityType.valueOf(it.uppercase()) }.getOrNull() } ?: EarnActivityType.LESSON
                val reward = getLongExtraCompat(intent, "reward", 60L)
                // The running session in the harness store decides the path. A running session
                // with the same taskId is completed by id; otherwise a standalone completion is
                // recorded under completionId.
                val running = RuntimeValidationHarness.store.loadRunningEarnSession()
                // claimed is always true on the session path. On the other path it is whatever
                // recordCompletion returns.
                val claimed = if (running != null && running.taskId == taskId) {
                    RuntimeValidationHarness.earn.completeSession(running.id)
                    true
                } else {
                    RuntimeValidationHarness.earn.recordCompletion(
                        EarnProgress(type, reward, true, reward, taskId, completionId)
                    )
                }
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("earn complete task=$taskId claimed=$claimed reward=$reward")
            }
            "earn_cancel" -> {
                val running = RuntimeValidationHarness.store.loadRunningEarnSession()
                val sessionId = running?.id
                // With no running session, nothing is cancelled, but the event is still logged
                // with session=null.
                if (sessionId != null) RuntimeValidationHarness.earn.cancelSession(sessionId)
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("earn cancel session=$sessionId")
            }
            "insight_seed" -> {
                // Clears the harness to a zero wallet and no protected packages, so the seeded
                // totals start from nothing.
                RuntimeValidationHarness.reset(0L, emptySet())
                // Two grants and two spends: 1,800 + 1,200 = 3,000 earned, 600 + 300 = 900 spent,
                // and 3,000 − 900 = 2,100 net, as the event text states.
                RuntimeValidationHarness.economy.grantReward(1_800L, "LESSON", "runtime-earn-1", "runtime-earn-1")
                RuntimeValidationHarness.economy.recordEntertainmentSpend(600L, "app.video", "runtime-spend-1")
                RuntimeValidationHarness.economy.grantReward(1_200L, "FOCUS", "runtime-earn-2", "runtime-earn-2")
                RuntimeValidationHarness.economy.recordEntertainmentSpend(300L, "app.video", "runtime-spend-2")
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("insight seed earned=3000 spent=900 net=2100")
            }
            "insight_seed_full" -> {
                RuntimeValidationHarness.reset(0L, emptySet())
                // Running balance stored in each entry, so the last entry and the saved wallet
                // agree.
                var balance = 0L
                // Covers today (day 0) through six days ago, each stamped at local midnight by
                // daysAgo.
                for (day in 0L..6L) {
                    // Days 0, 2, 4 and 6 also spend 60. The balance therefore goes 300, 240, 540,
                    // 840, 780, … and ends at 7×300 − 4×60 = 1,860.
                    balance += 300L
                    RuntimeValidationHarness.store.appendEntry(WalletEntry("full-earn-$day", WalletEntryType.EARN, 300L, daysAgo(day), "FOCUS", "full-earn-$day", balance))
                    // Every other day also records a spend.
                    if (day % 2L == 0L) {
                        balance -= 60L
                        RuntimeValidationHarness.store.appendEntry(WalletEntry("full-spend-$day", WalletEntryType.SPEND, 60L, daysAgo(day), "app.video", "full-spend-$day", balance))
                    }
                }
                // The wallet is saved once, after all entries, with the final running balance.
                RuntimeValidationHarness.store.saveWallet(TimeWallet(availableSeconds = balance))
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("insight full seed days=7")
            }
            "insight_seed_partial" -> {
                RuntimeValidationHarness.reset(0L, emptySet())
                // Yesterday earns 600 and today spends 120, leaving 480. That matches both the
                // entry's balance field and the saved wallet.
                RuntimeValidationHarness.store.appendEntry(WalletEntry("partial-earn-1", WalletEntryType.EARN, 600L, daysAgo(1L), "LESSON", "partial-earn-1", 600L))
                RuntimeValidationHarness.store.appendEntry(WalletEntry("partial-spend-1", WalletEntryType.SPEND, 120L, daysAgo(0L), "app.video", "partial-spend-1", 480L))
                RuntimeValidationHarness.store.saveWallet(TimeWallet(availableSeconds = 480L))
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("insight partial seed days=2")
            }
            "insight_seed_time_of_day" -> {
                RuntimeValidationHarness.reset(0L, emptySet())
                // Sessions 05:50–06:00, 11:50–12:10 and 23:59 yesterday–00:01 today. The last two
                // each cross a boundary: noon, and midnight.
                addMetadataEntry("tod-earn-morning", WalletEntryType.EARN, 600L, 5, 50, 6, 0, "FOCUS", earnType = "FOCUS")
                addMetadataEntry("tod-spend-boundary", WalletEntryType.SPEND, 1_200L, 11, 50, 12, 10, "app.video", packageName = "app.video")
                addMetadataEntry("tod-spend-night", WalletEntryType.SPEND, 120L, 23, 59, 0, 1, "app.video", packageName = "app.video", startsYesterday = true)
                // This entry has no SessionMetadata, making it the one legacy event next to the
                // three precise ones.
                RuntimeValidationHarness.store.appendEntry(WalletEntry("tod-legacy", WalletEntryType.SPEND, 30L, System.currentTimeMillis(), "legacy", "tod-legacy", 0L))
                RuntimeValidationHarness.store.saveWallet(TimeWallet(availableSeconds = 0L))
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("insight time-of-day seed precise=3 legacy=1")
            }
            "insight_seed_cross_midnight" -> {
                RuntimeValidationHarness.reset(0L, emptySet())
                // The spend runs from 23:59 yesterday to 00:01 today in local time. That is 2
                // minutes, matching the 120-second duration.
                val late = java.time.LocalDate.now(java.time.ZoneId.systemDefault()).minusDays(1).atTime(23, 59)
                    .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                val early = java.time.LocalDate.now(java.time.ZoneId.systemDefault()).atTime(0, 1)
                    .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()
                // The entry timestamp is the end time, so the ledger places it on today even
                // though the session began yesterday.
                RuntimeValidationHarness.store.appendEntry(
                    WalletEntry(
                        "cross-midnight-spend", WalletEntryType.SPEND, 120L, early, "app.video", "cross-midnight-spend", 0L,
                        SessionMetadata(late, early, 120L, early, packageName = "app.video", timeRangeConfidence = TimeRangeConfidence.HIGH)
                    )
                )
                RuntimeValidationHarness.store.saveWallet(TimeWallet(availableSeconds = 0L))
                RuntimeValidationHarness.events += RuntimeValidationHarness.Event("insight cross midnight seed duration=120")
            }
            "insight_dump" -> RuntimeValidationHarness.events += RuntimeValidationHarness.Event(insightDump())
            "teardown" -> RuntimeValidationHarness.coordinator.teardown()
            "wallet_diag" -> walletDiag(context, ProductionWalletStoreProvider.get(context), "read")
            "wallet_reset" -> {
                val store = ProductionWalletStoreProvider.get(context)
                // The requested minutes are clamped to 1..3. A request of 5 becomes 3, giving a
                // base of 180 seconds.
                val minutes = getLongExtraCompat(intent, "minutes", 1L).toInt()
                    .coerceIn(1, 3)
                val requestedBaseSeconds = minutes * 60L
                Log.i("TIME_WALLET_DIAG", "WALLET_TEST_INIT_REQUEST requestedBase=$requestedBaseSeconds")
                store.resetTodayWalletForDebug(requestedBaseSeconds)
                // Reloaded from the store right after the reset so the log shows what was actually
                // persisted, not what was requested.
                val persisted = store.loadWallet()
                Log.i("TIME_WALLET_DIAG", "WALLET_TEST_INIT_PERSISTED economyDate=${LocalDate.now()} baseDailySeconds=${store.loadMaxAvailableSeconds()} availableSeconds=${persisted?.availableSeconds} earnedTodaySeconds=${persisted?.earnedTodaySeconds} spentTodaySeconds=${persisted?.spentTodaySeconds}")
                walletDiag(context, store, "reset minutes=$minutes")
                // Blocks the receiver for 1.5 s before rereading. A difference between the
                // PERSISTED and RECHECK lines shows the wallet changed shortly after the reset.
                Thread.sleep(1500L)
                val recheck = store.loadWallet()
                Log.i("TIME_WALLET_DIAG", "WALLET_TEST_INIT_RECHECK economyDate=${LocalDate.now()} baseDailySeconds=${store.loadMaxAvailableSeconds()} availableSeconds=${recheck?.availableSeconds} earnedTodaySeconds=${recheck?.earnedTodaySeconds} spentTodaySeconds=${recheck?.spentTodaySeconds}")
            }
            "prod_protect" -> {
                // Unlike "reset", this trims each piece, and a missing extra yields an empty set.
                val packages = (intent.getStringExtra("packages") ?: "")
                    .split(',').map { it.trim() }.filter { it.isNotBlank() }.toSet()
                ProductionWalletStoreProvider.get(context).saveProtectedPackages(packages)
                Log.i("TIME_WALLET_DIAG", "reason=prod_protect packages=${packages.joinToString(",")}")
            }
            "earn_prod_start" -> {
                val store = ProductionWalletStoreProvider.get(context)
                // An existing running session is only logged. The method returns before starting a
                // new one and before resultData is assigned.
                store.loadRunningEarnSession()?.let {
                    Log.i("TIME_EARN_TRACE", "action=START existingSession=${it.id} activeSeconds=${it.activeSeconds} status=${it.status}")
                    return
                }
                EarnSessionController(store).start(
                    EarnTask("debug-earn-60", "Debug Earn", EarnActivityType.LESSON, 60L, 30L, createdAt = System.currentTimeMillis())
                )
            }
            "earn_prod_diag" -> {
                val store = ProductionWalletStoreProvider.get(context)
                val session = EarnSessionController(store).snapshot()
                // Falls back to the in-memory UI state when no wallet has been persisted.
                val wallet = store.loadWallet() ?: store.uiState.value.wallet
                Log.i("TIME_EARN_TRACE", "action=DIAG runningSession=${session?.id ?: "null"} activeSeconds=${session?.activeSeconds} paused=${session?.paused} status=${session?.status} availableSeconds=${wallet.availableSeconds} earnedTodaySeconds=${wallet.earnedTodaySeconds}")
            }
            "earn_prod_abandon", "earn_prod_complete", "earn_prod_pause", "earn_prod_resume" -> {
                val store = ProductionWalletStoreProvider.get(context)
                val session = store.loadRunningEarnSession()
                if (session == null) {
                    Log.i("TIME_EARN_TRACE", "action=${action.uppercase()} result=NO_RUNNING_SESSION")
                    return
                }
                // earn_prod_abandon reaches the else branch.
                when (action) {
                    "earn_prod_complete" -> EarnSessionController(store).complete()
                    "earn_prod_pause" -> EarnSessionController(store).pause(session)
                    "earn_prod_resume" -> EarnSessionController(store).resume(session)
                    else -> EarnSessionController(store).abandon()
                }
            }
        }
        // Set for each action that reaches this line, including unknown actions, so a sender of an
        // ordered broadcast can read the harness state.
        resultData = RuntimeValidationHarness.dump()
    }

    /**
     * Logs the production wallet together with the daily base read from preferences. Fields this
     * receiver cannot observe are printed as the literal "unknown".
     */
    private fun walletDiag(context: Context, store: ProductionWalletStore, reason: String) {
        val state = store.uiState.value
        val last = store.entries().lastOrNull()
        // DataStore exposes preferences as a Flow. runBlocking with first() waits for one current
        // value on the IO dispatcher.
        val baseSeconds = runBlocking(Dispatchers.IO) {
            val prefs = context.myTimeDataStore.data.first()
            // ISO day numbers 1–5 are Monday to Friday. Under WEEKDAY_SCHEDULE, a Saturday (6)
            // therefore uses the weekend limit, and 45 minutes gives 2,700 seconds.
            val todayMinutes = (if (prefs[MyTimePreferences.DAILY_RULE_TYPE] == "WEEKDAY_SCHEDULE" && LocalDate.now().dayOfWeek.value <= 5) {
                prefs[MyTimePreferences.WEEKDAY_LIMIT_MINUTES]
            } else if (prefs[MyTimePreferences.DAILY_RULE_TYPE] == "WEEKDAY_SCHEDULE") {
                prefs[MyTimePreferences.WEEKEND_LIMIT_MINUTES]
            } else {
                prefs[MyTimePreferences.MAX_AVAILABLE_MINUTES]
            }) ?: state.dailyRule.limitMinutes(LocalDate.now())
            todayMinutes * 60L
        }
        Log.i("TIME_WALLET_DIAG", "reason=$reason economyDate=${LocalDate.now()} baseDailySeconds=$baseSeconds availableSeconds=${state.wallet.availableSeconds} earnedTodaySeconds=${state.wallet.earnedTodaySeconds} spentTodaySeconds=${state.wallet.spentTodaySeconds} foregroundPackage=unknown billingPackage=unknown screenInteractive=unknown spendSessionActive=unknown spendSessionStartedElapsed=unknown earnTaskId=unknown earnTargetSeconds=unknown earnActiveSeconds=unknown earnRewardSeconds=unknown earnStatus=unknown earnPaused=unknown ledgerCount=${store.entries().size} lastLedger=${last?.type}:${last?.amountSeconds}:${last?.referenceId}")
    }

    /**
     * Reads a long extra that may have been sent as a string. Android returns the default for a
     * string-typed extra, which triggers the parse. For example, reward="90" yields 90. Text that
     * won't parse, or an absent extra, yields the default.
     */
    private fun getLongExtraCompat(intent: Intent, name: String, default: Long): Long {
        val value = intent.getLongExtra(name, default)
        if (value != default) return value
        return intent.getStringExtra(name)?.toLongOrNull() ?: value
    }

    /**
     * Runs the insight engine over the harness wallet and ledger in the system zone. It flattens
     * the result into one line: time-of-day buckets as name:earned:spent:count, and at most the
     * first five timeline items.
     */
    private fun insightDump(): String {
        val snapshot = TimeInsightEngine(ZoneId.systemDefault(), { LocalDate.now(ZoneId.systemDefault()) })
            .buildSnapshot(RuntimeValidationHarness.economy.currentWallet(), RuntimeValidationHarness.store.entries(), 0L)
        val buckets = snapshot.timeOfDay.joinToString("|") { "${it.bucket.name}:${it.earnedSeconds}:${it.spentSeconds}:${it.sessionCount}" }
        val timeline = snapshot.timeline.take(5).joinToString("|") { "${it.type}:${it.source}:${it.amountSeconds}:${it.precision}" }
        return "insight todayEarned=${snapshot.today.earnedSeconds} todaySpent=${snapshot.today.spentSeconds} todayNet=${snapshot.today.netSeconds} previousSpent=${snapshot.previousDay.spentSeconds} wallet=${snapshot.wallet.availableSeconds} completeness=${snapshot.dataCompleteness} observedDays=${snapshot.observedDays} metadataV1=${snapshot.metadataV1EventCount} legacy=${snapshot.legacyEventCount} cards=${snapshot.insightCards.size} buckets=$buckets timeline=$timeline"
    }

    /**
     * Epoch millis of local midnight the given number of days back. 0 gives the start of today.
     */
    private fun daysAgo(days: Long): Long =
        java.time.LocalDate.now(java.time.ZoneId.systemDefault()).minusDays(days)
            .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()

    /**
     * Appends one ledger entry carrying precise session times for today, or for yesterday when
     * startsYesterday is set. The entry's timestamp is the session end, and its balance field is
     * 0.
     */
    private fun addMetadataEntry(
        id: String,
        type: WalletEntryType,
        seconds: Long,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int,
        source: String,
        packageName: String? = null,
        earnType: String? = null,
        startsYesterday: Boolean = false
    ) {
        val zone = java.time.ZoneId.systemDefault()
        val date = java.time.LocalDate.now(zone).minusDays(if (startsYesterday) 1 else 0)
        // An end hour earlier than the start hour means the session crossed midnight, so the end
        // moves to today. For example, start 23 and end 0 gives yesterday 23:59 to today 00:01.
        // Without startsYesterday, both times stay on today.
        val endDate = if (startsYesterday && endHour < startHour) java.time.LocalDate.now(zone) else date
        val start = date.atTime(startHour, startMinute).atZone(zone).toInstant().toEpochMilli()
        val end = endDate.atTime(endHour, endMinute).atZone(zone).toInstant().toEpochMilli()
        RuntimeValidationHarness.store.appendEntry(
            WalletEntry(
                id, type, seconds, end, source, id, 0L,
                SessionMetadata(start, end, seconds, end, packageName = packageName, earnType = earnType)
            )
        )
    }
}
