/*
 * Membership tiers; EntitlementManager maps unknown or expired VIP strings to FREE.
 */
package com.obvovo.membership

enum class MembershipType {
    FREE,
    VIP,
    LIFETIME
}
