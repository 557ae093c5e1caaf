/*
 * Groups five boolean facts about accessibility and parent or self oversight into one immutable
 * value, with an all-false baseline.
 */
package com.obvovo.removal

/**
 * 外部事实。保持纯结构。
 */
data class RemovalExternalFacts(
    val accessibilityEnabled: Boolean,
    val accessibilityEffective: Boolean,
    val parentCredentialConfigured: Boolean,
    val parentManaged: Boolean,
    val selfCommitment: Boolean,
) {
    companion object {
        /**
         * Every field is false; copy() can turn on single facts from this baseline.
         */
        val NONE = RemovalExternalFacts(
            accessibilityEnabled = false,
            accessibilityEffective = false,
            parentCredentialConfigured = false,
            parentManaged = false,
            selfCommitment = false,
        )
    }
}
