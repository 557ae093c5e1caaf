/*
 * Builds the student's daily view without changing any stored state. Remaining time comes from the
 * usage policy only when rules are configured, else 0; learning seconds and the completed count
 * use facts inside [dayStartMs, dayEndMs), deduplicated by fact id; the hint is picked from those
 * numbers.
 */
package com.obvovo.student

import com.obvovo.activity.ActivityFact
import kotlin.ranges.coerceAtLeast

/**
 * Only derived projection: based on configured + remaining + same-day facts + entertainment consumption,
 * produce readable copy. Does not touch allowlist / gate / time_economy budget.
 */
object StudentTodayProjection {

    fun project(
        configured: Boolean,
        limitSeconds: Long,
        tempAllowSeconds: Long,
        earnedBonusSeconds: Long,
        consumedEntertainmentSeconds: Long,
        facts: List<ActivityFact>,
        dayStartMs: Long,
        dayEndMs: Long,
    ): StudentTodayView {
        val remaining = if (configured) {
            StudentUsagePolicy.remainingSeconds(
                limitSeconds,
                tempAllowSeconds,
                earnedBonusSeconds,
                consumedEntertainmentSeconds,
            )
        } else 0L

        val seen = HashSet<String>()
        var learningSeconds = 0L
        // The first fact with a given id wins: two facts sharing completedAt and type, with 600
        // and 300 seconds in that order, add only 600, and negative seconds add 0.
        facts.forEach { f ->
            if (f.completedAt in dayStartMs until dayEndMs && seen.add(StudentRewardPolicy.factId(f))) {
                learningSeconds += f.seconds.coerceAtLeast(0L)
            }
        }
        val completed = seen.size

        // Branches are checked in order, so an unconfigured state hides all counts, and with no
        // completions the used-up message outranks the no-record one.
        val hint = when {
            !configured ->
                "家长还没有设置娱乐时间规则。先按平时使用即可。"
            completed == 0 && remaining <= 0L ->
                "今天的娱乐时间用完了。完成一次学习，就能再赚一点。"
            completed == 0 ->
                "今天还没有学习记录。完成一次学习，可以增加今天的娱乐时间。"
            remaining <= 0L ->
                "今天已完成 $completed 次学习，娱乐时间已用完。休息一下，或继续学习。"
            else ->
                "今天已完成 $completed 次学习，做得不错。"
        }

        return StudentTodayView(
            configured = configured,
            remainingEntertainmentSeconds = remaining,
            learnedTodaySeconds = learningSeconds,
            learnedCountToday = completed,
            nextHint = hint,
        )
    }
}
