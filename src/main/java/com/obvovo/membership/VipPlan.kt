/*
 * Describes one VIP plan as shown to the user, with its key.
 */
package com.obvovo.membership

data class VipPlan(
    val key: String,
    val title: String,
    val displayPrice: String,
    val note: String
)
