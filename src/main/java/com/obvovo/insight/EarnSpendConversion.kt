/*
 * Holds earned and spent seconds, the earned time left over, and the spend share in permille.
 */
package com.obvovo.insight

data class EarnSpendConversion(
    val earnedSeconds: Long,
    val spentSeconds: Long,
    val remainingFromEarnedSeconds: Long,
    val spendOfEarnedPermille: Int
)
