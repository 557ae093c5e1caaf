/*
 * Immutable growth entry holding five required, non-null text fields, compared by value.
 */
package com.obvovo.growth

data class DailyGrowthEntry(
    val id: String,
    val topic: String,
    val title: String,
    val body: String,
    val action: String
)
