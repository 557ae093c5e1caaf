/*
 * Derives medal progress from activity sessions. factsFrom first builds per-type totals from
 * completed sessions. evaluate then joins them with stored states for display and never writes.
 * reconcile persists unlocks through MedalRepository. Both evaluate and reconcile use currentValue
 * and targetValue, so the shown and the persisted unlock rule match.
 */
package com.obvovo.medal

import android.content.Context
import com.obvovo.activity.ActivitySession
import com.obvovo.activity.ActivityStatus
import com.obvovo.activity.ActivityType
import java.util.concurrent.TimeUnit

object MedalEvaluator {

    /** 由完成会话聚合出底座 [MedalFacts]。只统计 COMPLETED（跳过的不算数）。 */
    fun factsFrom(sessions: List<ActivitySession>): MedalFacts {
        // Linked maps keep types in the order they first appear among completed sessions.
        val typeSeconds = linkedMapOf<ActivityType, Long>()
        val typeCount = linkedMapOf<ActivityType, Int>()
        for (s in sessions) {
            if (s.status != ActivityStatus.COMPLETED) continue
            // Negative elapsed time adds zero seconds, but the session still adds one to the
            // count.
            val secs = s.activeElapsedSeconds.coerceAtLeast(0)
            typeSeconds[s.type] = (typeSeconds[s.type] ?: 0L) + secs
            typeCount[s.type] = (typeCount[s.type] ?: 0) + 1
        }
        // The real-world total sums every completed type, e.g. FOCUS 600 + READING 1200 gives
        // 1800.
        return MedalFacts(typeSeconds, typeCount, typeSeconds.values.sum())
    }

    private fun currentValue(def: MedalDefinition, facts: MedalFacts): Long = when (def.metric) {
        // A type with no completed session counts as 0, so a COUNT medal for it stays below any
        // positive threshold.
        MedalMetric.COUNT -> (facts.typeCount[def.targetType] ?: 0).toLong()
        MedalMetric.SECONDS -> facts.typeSeconds[def.targetType] ?: 0L
        MedalMetric.REALWORLD_SECONDS -> facts.realWorldSeconds
    }

    private fun targetValue(def: MedalDefinition): Long = when (def.metric) {
        MedalMetric.COUNT -> def.thresholdCount.toLong()
        MedalMetric.SECONDS, MedalMetric.REALWORLD_SECONDS -> def.thresholdSeconds
    }

    /**
     * 纯函数：底座 + 已存解锁状态 → 全部勋章评估。供前端渲染。
     *
     * 口径 B：`unlocked = userUnlocked(持久记录) OR current >= target`。
     *  - 已持久记录解锁 → 保持解锁（即使聚合值低于阈值）
     *  - 聚合满足但未持久 → 也显示解锁（由 [reconcile] 补写）
     */
    fun evaluate(
        definitions: List<MedalDefinition>,
        facts: MedalFacts,
        stored: Map<String, MedalState>,
    ): List<MedalEvaluation> =
        definitions.map { def ->
            val cur = currentValue(def, facts)
            val tgt = targetValue(def)
            // Only an explicit stored true counts; a missing entry or false falls back to the
            // aggregate check.
            val userUnlocked = stored[def.id]?.unlocked == true
            MedalEvaluation(
                definition = def,
                current = cur,
                target = tgt,
                unlocked = userUnlocked || cur >= tgt,
                unlockedAt = stored[def.id]?.unlockedAt,
            )
        }

    /**
     * 持久化补写：对 aggregate 满足但尚未 user-unlocked 的勋章，按 [nowMillis] 写入解锁。
     * 从不删除已解锁记录。返回本次新达成的定义（用于庆祝）。
     */
    fun reconcile(
        context: Context,
        sessions: List<ActivitySession>,
    ): List<MedalDefinition> {
        val facts = factsFrom(sessions)
        val stored = MedalRepository.load(context)
        // One timestamp is shared by every medal unlocked in this pass.
        val nowMillis = System.currentTimeMillis()
        val newlyUnlocked = mutableListOf<MedalDefinition>()
        for (def in MedalCatalog.definitions) {
            if (stored[def.id]?.unlocked == true) continue // 口径 B：已持久解锁，永不被补写覆盖
            if (currentValue(def, facts) >= targetValue(def)) {
                // unlock reloads and rewrites the prefs on each call, so one pass can write
                // several times.
                MedalRepository.unlock(context, def.id, nowMillis)
                newlyUnlocked += def
            }
        }
        return newlyUnlocked
    }
}

/** 勋章用时间格式化（中文），如 "52小时35分"。 */
fun formatFactDuration(totalSeconds: Long): String {
    // Negative input is clamped to zero, which renders as "0秒".
    val s = totalSeconds.coerceAtLeast(0)
    val h = TimeUnit.SECONDS.toHours(s)
    // Gives the minutes left within the hour, e.g. 189300 s gives 52 h and 3155 − 3120 = 35 min,
    // so "52小时35分".
    val m = TimeUnit.SECONDS.toMinutes(s) - TimeUnit.HOURS.toMinutes(h)
    return when {
        h > 0 && m > 0 -> "${h}小时${m}分"
        h > 0 -> "${h}小时"
        m > 0 -> "${m}分"
        else -> "${s}秒"
    }
}
