/*
 * Tracks how many valid days count toward a usage baseline.
 */
package com.obvovo.analytics

data class BaselineState(
    val validDays: Int,
    val requiredDays: Int = 7,
    val baselineSeconds: Long? = null
) {
    /**
     * Ready needs both a baseline value and enough days, e.g. 7 of 7.
     */
    val ready: Boolean get() = baselineSeconds != null && validDays >= requiredDays
}
