/*
 * Total seconds spent under one package name within a period.
 */
package com.obvovo.product

data class GrowthTopApp(
    val packageName: String,
    val spendSeconds: Long,
)
