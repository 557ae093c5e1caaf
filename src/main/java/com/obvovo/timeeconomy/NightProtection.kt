/*
 * Nightly window over listed packages, from startTime to endTime; off by default.
 */
package com.obvovo.timeeconomy

data class NightProtection(
    val enabled: Boolean = false,
    val packages: Set<String> = emptySet(),
    val startTime: String = "23:00",
    val endTime: String = "07:00"
)
