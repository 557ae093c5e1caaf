/*
 * Turns a raw membership type and VIP expiry string into a MembershipState, then uses it to gate
 * features and cap protected packages. A VIP whose expiry is missing, cannot be parsed or has
 * passed falls back to FREE. Only VIP and LIFETIME unlock features or more than one protected
 * package.
 */
package com.obvovo.membership

import com.obvovo.analytics.EntitlementKey
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

object EntitlementManager {
    const val FREE_PROTECTED_APPS_LIMIT = 1

    fun current(type: String, vipExpireAt: String?): MembershipState = MembershipState(
        type = when {
            type == "LIFETIME" -> MembershipType.LIFETIME
            type == "VIP" && vipStillValid(vipExpireAt) -> MembershipType.VIP
            else -> MembershipType.FREE
        },
        vipExpireAt = vipExpireAt
    )

    private fun vipStillValid(expireAt: String?): Boolean {
        if (expireAt.isNullOrBlank()) return false
        // Tries a full ISO instant first. If that fails, it reads the first ten characters as a
        // UTC date, so "2030-01-01" expires at midnight UTC. If both parses fail, the result is
        // false.
        return runCatching { Instant.parse(expireAt).isAfter(Instant.now()) }
            .recoverCatching { LocalDate.parse(expireAt.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant().isAfter(Instant.now()) }
            .getOrDefault(false)
    }

    fun canUse(state: MembershipState, feature: FeatureKey): Boolean = when (feature) {
        FeatureKey.ADVANCED_STATS,
        FeatureKey.ADVANCED_RULES,
        FeatureKey.NETWORK_PROTECTION,
        FeatureKey.CLOUD_SYNC,
        FeatureKey.MORE_RESTRICTED_APPS -> state.isVip || state.isLifetime
    }

    /**
     * The entitlement key is ignored, so every key gets the same answer.
     */
    fun canUse(state: MembershipState, entitlement: EntitlementKey): Boolean = state.isVip || state.isLifetime

    fun forMembership(membership: String, vipExpireAt: String?): MembershipState = current(membership, vipExpireAt)
}

fun Set<String>.effectiveProtectedPackages(
    state: MembershipState
): EffectiveProtectedPackages {
    // Sorting first decides which package the free tier keeps. For example, {b, a} keeps a and
    // suspends b.
    val configured = toList().sorted()
    val limit = if (state.isVip || state.isLifetime) configured.size else EntitlementManager.FREE_PROTECTED_APPS_LIMIT
    val effective = configured.take(limit)
    return EffectiveProtectedPackages(
        configured = configured,
        effective = effective,
        suspended = configured.drop(effective.size)
    )
}
