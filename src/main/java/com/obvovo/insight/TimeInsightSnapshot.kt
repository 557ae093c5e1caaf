/*
 * An immutable value holder that pairs today's, the previous day's and seven-day summaries with
 * earn and spend breakdowns, a trend series, the wallet and its opening balance, and compares and
 * copies by value as a data class.
 */
package com.obvovo.insight

import com.obvovo.timeeconomy.TimeWallet

data class TimeInsightSnapshot(
    val today: DailyTimeSummary,
    val previousDay: DailyTimeSummary,
    val sevenDay: DailyTimeSummary,
    val earnBreakdown: List<EarnBreakdown>,
    val spendBreakdown: List<SpendBreakdown>,
    val trend: List<TimeTrendPoint>,
    val wallet: TimeWallet,
    val openingBalanceSeconds: Long,
    val dataCompleteness: DataCompleteness = DataCompleteness.INSUFFICIENT,
    val observedDays: Int = 0,
    val legacyEventCount: Int = 0,
    val metadataV1EventCount: Int = 0,
    val timeReinvestmentRate: TimeReinvestmentRate = TimeReinvestmentRate(0L, 0L, 0L, 0, "No Earn history yet."),
    val earnSpendConversion: EarnSpendConversion = EarnSpendConversion(0L, 0L, 0L, 0),
    val behaviorPattern: BehaviorPattern = BehaviorPattern(
        0,
        DataCompleteness.INSUFFICIENT,
        0,
        0,
        0,
        emptyList(),
        emptyList(),
        emptyList()
    ),
    val insightCards: List<InsightCard> = emptyList(),
    val timeline: List<SessionTimelineItem> = emptyList(),
    val timeOfDay: List<TimeOfDaySummary> = emptyList()
)
