/*
 * Holds the text shown for one payment plan option, along with its key.
 */
package com.obvovo.membership

data class PaymentPlanDisplay(
    val key: String,
    val title: String,
    val displayPrice: String,
    val note: String
)
