@file:JvmName("EntitlementManagerKt")

package com.obvovo.membership

fun Set<String>.effectiveProtectedPackages(
    state: MembershipState
): EffectiveProtectedPackages {
    // Sorting keeps the free-tier choice stable. For example, [b, a, c] keeps a and suspends b and
    // c.
    val configured = toList().sorted()
    val limit = if (state.isVip || state.isLifetime) configured.size else EntitlementManager.FREE_PROTECTED_APPS_LIMIT
    val effective = configured.take(limit)
    return EffectiveProtectedPackages(
        configured = configured,
        effective = effective,
        suspended = configured.drop(effective.size)
    )
}
