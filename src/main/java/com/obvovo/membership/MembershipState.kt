/*
 * Pairs a resolved membership tier with its raw expiry string and offers tier checks.
 */
package com.obvovo.membership

data class MembershipState(
    val type: MembershipType,
    val vipExpireAt: String?
) {
    val isVip: Boolean get() = type == MembershipType.VIP
    val isLifetime: Boolean get() = type == MembershipType.LIFETIME
}
