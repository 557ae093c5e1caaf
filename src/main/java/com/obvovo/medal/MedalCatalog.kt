/*
 * Defines every medal the app knows as a fixed in-memory list and lets callers look one up by its
 * string id. Each entry pairs a category, display title and description, visual key and tier with
 * a metric and a threshold. COUNT medals set thresholdCount, while SECONDS and REALWORLD_SECONDS
 * medals set thresholdSeconds, and the unused threshold keeps its default of zero. Per-activity
 * medals name an ActivityType as their target, while the two REALWORLD_SECONDS medals leave
 * targetType null. Nothing here checks progress; the catalog only holds the data.
 */
package com.obvovo.medal

import com.obvovo.activity.ActivityType

/** Fixed local medal catalog. */
object MedalCatalog {
    /**
     * Sixteen entries come in this order: starter medals, then focus, reading, listening, study,
     * exercise and real-world medals, and byId scans them in the same order. Starter medals are
     * IRON and need a count of 1. Within the focus, reading, listening and real-world groups,
     * tiers rise from BRONZE or SILVER up to GOLD as the target grows. Second thresholds are
     * written as hours times 3600 in Long to match the field type, e.g. 10L * 3600L = 36000
     * seconds for ten hours and 30L * 3600L = 108000 for thirty. Each description spells out the
     * same number as its threshold, so changing a threshold means editing its description too. All
     * ids are distinct.
     */
    val definitions: List<MedalDefinition> = listOf(
        MedalDefinition(
            "starter_focus",
            MedalCategory.STARTER,
            "第一次专注",
            "完成第一次专注",
            MedalVisualKey.FOCUSRING,
            MedalTier.IRON,
            MedalMetric.COUNT,
            ActivityType.FOCUS,
            thresholdCount = 1,
        ),
        MedalDefinition(
            "starter_reading",
            MedalCategory.STARTER,
            "第一次阅读",
            "完成第一次阅读",
            MedalVisualKey.BOOK,
            MedalTier.IRON,
            MedalMetric.COUNT,
            ActivityType.READING,
            thresholdCount = 1,
        ),
        MedalDefinition(
            "starter_listening",
            MedalCategory.STARTER,
            "第一次听力",
            "完成第一次听力",
            MedalVisualKey.SOUNDWAVE,
            MedalTier.IRON,
            MedalMetric.COUNT,
            ActivityType.LISTENING,
            thresholdCount = 1,
        ),
        MedalDefinition(
            "focus_5",
            MedalCategory.FOCUS,
            "专注起步",
            "完成 5 次专注",
            MedalVisualKey.FOCUSRING,
            MedalTier.BRONZE,
            MedalMetric.COUNT,
            ActivityType.FOCUS,
            thresholdCount = 5,
        ),
        MedalDefinition(
            "focus_10",
            MedalCategory.FOCUS,
            "渐入佳境",
            "完成 10 次专注",
            MedalVisualKey.FOCUSRING,
            MedalTier.SILVER,
            MedalMetric.COUNT,
            ActivityType.FOCUS,
            thresholdCount = 10,
        ),
        MedalDefinition(
            "focus_10h",
            MedalCategory.FOCUS,
            "深度专注",
            "累计专注 10 小时",
            MedalVisualKey.FOCUSRING,
            MedalTier.GOLD,
            MedalMetric.SECONDS,
            ActivityType.FOCUS,
            thresholdSeconds = 10L * 3600L,
        ),
        MedalDefinition(
            "reading_1h",
            MedalCategory.READING,
            "翻开一页",
            "累计阅读 1 小时",
            MedalVisualKey.BOOK,
            MedalTier.BRONZE,
            MedalMetric.SECONDS,
            ActivityType.READING,
            thresholdSeconds = 3600L,
        ),
        MedalDefinition(
            "reading_3h",
            MedalCategory.READING,
            "阅读者",
            "累计阅读 3 小时",
            MedalVisualKey.BOOK,
            MedalTier.SILVER,
            MedalMetric.SECONDS,
            ActivityType.READING,
            thresholdSeconds = 3L * 3600L,
        ),
        MedalDefinition(
            "reading_10h",
            MedalCategory.READING,
            "深度阅读",
            "累计阅读 10 小时",
            MedalVisualKey.BOOK,
            MedalTier.GOLD,
            MedalMetric.SECONDS,
            ActivityType.READING,
            thresholdSeconds = 10L * 3600L,
        ),
        MedalDefinition(
            "listening_1h",
            MedalCategory.LISTENING,
            "初听",
            "累计听力 1 小时",
            MedalVisualKey.SOUNDWAVE,
            MedalTier.BRONZE,
            MedalMetric.SECONDS,
            ActivityType.LISTENING,
            thresholdSeconds = 3600L,
        ),
        MedalDefinition(
            "listening_3h",
            MedalCategory.LISTENING,
            "听见世界",
            "累计听力 3 小时",
            MedalVisualKey.SOUNDWAVE,
            MedalTier.SILVER,
            MedalMetric.SECONDS,
            ActivityType.LISTENING,
            thresholdSeconds = 3L * 3600L,
        ),
        MedalDefinition(
            "listening_10h",
            MedalCategory.LISTENING,
            "声声不息",
            "累计听力 10 小时",
            MedalVisualKey.SOUNDWAVE,
            MedalTier.GOLD,
            MedalMetric.SECONDS,
            ActivityType.LISTENING,
            thresholdSeconds = 10L * 3600L,
        ),
        MedalDefinition(
            "study_10h",
            MedalCategory.STUDY,
            "持续学习",
            "累计学习类活动 10 小时",
            MedalVisualKey.PAGEMARK,
            MedalTier.GOLD,
            MedalMetric.SECONDS,
            ActivityType.STUDY,
            thresholdSeconds = 10L * 3600L,
        ),
        MedalDefinition(
            "exercise_3h",
            MedalCategory.EXERCISE,
            "动起来",
            "累计运动 3 小时",
            MedalVisualKey.PULSE,
            MedalTier.SILVER,
            MedalMetric.SECONDS,
            ActivityType.EXERCISE,
            thresholdSeconds = 3L * 3600L,
        ),
        MedalDefinition(
            "realworld_10h",
            MedalCategory.REALWORLD,
            "现实投入",
            "累计现实活动 10 小时",
            MedalVisualKey.REALWORLD,
            MedalTier.SILVER,
            MedalMetric.REALWORLD_SECONDS,
            thresholdSeconds = 10L * 3600L,
        ),
        MedalDefinition(
            "realworld_30h",
            MedalCategory.REALWORLD,
            "时间的主人",
            "累计现实活动 30 小时",
            MedalVisualKey.ASCENT,
            MedalTier.GOLD,
            MedalMetric.REALWORLD_SECONDS,
            thresholdSeconds = 30L * 3600L,
        ),
    )

    /**
     * Does a linear scan of definitions with find and returns the first entry whose id equals the
     * argument exactly (case-sensitive). Returns null for an unknown or empty id. Since the ids
     * are unique, at most one entry can match.
     */
    fun byId(id: String): MedalDefinition? = definitions.find { it.id == id }
}
