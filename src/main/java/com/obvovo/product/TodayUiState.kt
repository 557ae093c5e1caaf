package com.obvovo.product

/**
 * 「今天」概览的一次数据快照，承载**原始数字**；文案与格式的呈现留给展示层。
 */
data class TodayUiState(
    /** 钱包当前余额（秒）。 */
    val walletBalanceSeconds: Long = 0L,
    /** 今日赚取合计（秒）。 */
    val earnedSeconds: Long = 0L,
    /** 今日应用内消耗合计（秒）。 */
    val spentSeconds: Long = 0L,
    /** 今日消耗的应用清单（应用名 → 消耗秒）。 */
    val topSpendApps: List<Pair<String, Long>> = emptyList(),
    /** 当前生效的守护应用数。 */
    val effectiveProtectedCount: Int = 0,
    /** 已配置但暂停计时的应用数。 */
    val suspendedProtectedCount: Int = 0,
    /** 今日主动停止守护次数。 */
    val voluntaryStopsToday: Int = 0,
    /** 基线的有效日数。 */
    val baselineValidDays: Int = 0,
    /** 观测到的消耗基线。 */
    val baseline: ObservedSpendBaseline =
        ObservedSpendBaseline.Building(0),
    /** 是否已知曾配置过保护。 */
    val protectionPreviouslyConfigured: Boolean = false,
)
