/*
 * Holds a sorted list of configured packages, split into effective and suspended parts.
 */
package com.obvovo.membership

data class EffectiveProtectedPackages(
    val configured: List<String>,
    val effective: List<String>,
    val suspended: List<String>
)
