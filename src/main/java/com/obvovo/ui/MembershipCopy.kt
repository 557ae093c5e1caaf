/*
 * Turns membership type strings into the display labels shown in the UI.
 */
package com.obvovo.ui

import com.obvovo.membership.EntitlementManager
import com.obvovo.membership.MembershipType

object MembershipCopy {
    const val FREE_LABEL = "FREE用户"
    const val VIP_LABEL = "时间会员"
    const val LIFETIME_LABEL = "永久会员"

    /**
     * Case-sensitive exact match, so "vip" or null yields the FREE label.
     */
    fun identityLabel(membership: String?): String = when {
        membership == "VIP" -> VIP_LABEL
        membership == "LIFETIME" -> LIFETIME_LABEL
        else -> FREE_LABEL
    }

    fun identityLabelFor(rawType: String?, vipExpireAt: String?): String {
        // Subscription plan names count as time-limited VIP
        val normalized = when (rawType?.trim()?.uppercase()) {
            "MONTHLY", "ANNUAL" -> "VIP"
            else -> rawType
        }
        // A null type falls back to "FREE", and the expiry goes along so the type
        // EntitlementManager returns decides the label.
        return when (EntitlementManager.current(normalized ?: "FREE", vipExpireAt).type) {
            MembershipType.VIP -> VIP_LABEL
            MembershipType.LIFETIME -> LIFETIME_LABEL
            MembershipType.FREE -> FREE_LABEL
        }
    }
}
