/*
 * Holds the spent seconds and the spend count for one source, with its share in permille.
 */
package com.obvovo.insight

data class SpendBreakdown(
    val source: String,
    val spentSeconds: Long,
    val spendCount: Int,
    val sharePermille: Int
)
