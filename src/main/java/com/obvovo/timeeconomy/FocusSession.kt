/*
 * Blocks listed packages while now is strictly before endsAt; a null endsAt blocks nothing.
 */
package com.obvovo.timeeconomy

import java.time.LocalDateTime

data class FocusSession(
    val endsAt: LocalDateTime? = null,
    val packages: Set<String> = emptySet()
) {
    fun blocks(packageName: String, now: LocalDateTime): Boolean =
        endsAt != null && now.isBefore(endsAt) && packageName in packages
}
