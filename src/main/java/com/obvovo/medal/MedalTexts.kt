package com.obvovo.medal

import com.obvovo.activity.ActivityType

/** 活动显示名：has targetType → 固定中文名；无 targetType → category label。 */
fun medalActivityLabel(def: MedalDefinition): String {
    // A null targetType uses the category label instead.
    val type = def.targetType ?: return def.category.label
    // An exhaustive enum when, so a new ActivityType will not compile until it gets a label here.
    return when (type) {
        ActivityType.FOCUS -> "专注"
        ActivityType.READING -> "阅读"
        ActivityType.LISTENING -> "听力"
        ActivityType.STUDY -> "学习"
        ActivityType.EXERCISE -> "运动"
    }
}

/**
 * 进度文案骨架（勋章卡 + 抽屉 ProgressRow 复用）：
 *   条件文本：「完成 N 次{活动}」/「累计{活动} H 小时 M 分钟」/「累计现实活动 H 小时 M 分钟」
 *   进度文本：「完成 N / M 次」/「H 小时 M 分钟 / H 小时 M 分钟」
 */

/** 条件文本（只说达成门槛，不含当前进度）。 */
fun medalConditionText(eval: MedalEvaluation): String {
    val def = eval.definition
    return when (def.metric) {
        MedalMetric.COUNT -> "完成 ${eval.target.toInt()} 次${medalActivityLabel(def)}"
        MedalMetric.SECONDS -> "累计${medalActivityLabel(def)} ${formatMedalDuration(eval.target)}"
        MedalMetric.REALWORLD_SECONDS -> "累计现实活动 ${formatMedalDuration(eval.target)}"
    }
}

/** 进度文本（当前进度 / 目标，不含百分比）。 */
fun medalProgressText(eval: MedalEvaluation): String =
    when (eval.definition.metric) {
        // current is not capped at target, so this can read e.g. "完成 7 / 5 次".
        MedalMetric.COUNT -> "完成 ${eval.current.toInt()} / ${eval.target.toInt()} 次"
        else -> "${formatMedalDuration(eval.current)} / ${formatMedalDuration(eval.target)}"
    }

/** 已达成后网格小格文本（「已完成 N 次{活动}」/「累计{活动} H 小时 M 分钟」/「累计现实活动 H 小时 M 分钟」）。 */
fun medalUnlockedCellText(eval: MedalEvaluation): String {
    val def = eval.definition
    return when (def.metric) {
        // Shows the actual current value rather than the threshold, so it can exceed the target.
        MedalMetric.COUNT -> "已完成 ${eval.current.toInt()} 次${medalActivityLabel(def)}"
        MedalMetric.SECONDS -> "累计${medalActivityLabel(def)} ${formatMedalDuration(eval.current)}"
        MedalMetric.REALWORLD_SECONDS -> "累计现实活动 ${formatMedalDuration(eval.current)}"
    }
}

/** 抽屉「已达成」单行达成感句（强调达成，不混入进度）。 */
fun medalAchievementSentence(def: MedalDefinition): String = when {
    // A threshold of exactly 1 gets "first time" wording instead of a count.
    def.metric == MedalMetric.COUNT && def.thresholdCount == 1 -> "你完成了第一次${medalActivityLabel(def)}"
    def.metric == MedalMetric.COUNT -> "你完成了 ${def.thresholdCount} 次${medalActivityLabel(def)}"
    def.metric == MedalMetric.SECONDS -> "你累计${medalActivityLabel(def)} ${formatMedalDuration(def.thresholdSeconds)}"
    else -> "你累计现实活动 ${formatMedalDuration(def.thresholdSeconds)}"
}

private fun formatMedalDuration(seconds: Long): String {
    // Zero and negative render as "0 分钟", and 1–59 s as "不足 1 分钟". For example, 5430 s gives h=1,
    // m=1830/60=30, "1 小时 30 分钟".
    if (seconds <= 0L) return "0 分钟"
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    return when {
        h > 0 && m > 0 -> "$h 小时 $m 分钟"
        h > 0 -> "$h 小时"
        m > 0 -> "$m 分钟"
        else -> "不足 1 分钟"
    }
}
