/*
 * Holds one insight card: its kind, title, value and explanatory text, period and data
 * completeness.
 */
package com.obvovo.insight

data class InsightCard(
    val id: String,
    val type: InsightCardType,
    val title: String,
    val primaryValue: String,
    val secondaryText: String,
    val period: String,
    val dataCompleteness: DataCompleteness
)
