/*
 * Carries the whole available balance across a rollover unchanged.
 */
package com.obvovo.timeeconomy

object WalletRolloverPolicy {
    fun availableSecondsAtRollover(availableSeconds: Long): Long = availableSeconds
}
