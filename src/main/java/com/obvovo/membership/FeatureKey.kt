/*
 * Lists the features that EntitlementManager.canUse allows only for VIP or LIFETIME members.
 */
package com.obvovo.membership

enum class FeatureKey {
    ADVANCED_STATS,
    ADVANCED_RULES,
    NETWORK_PROTECTION,
    CLOUD_SYNC,
    MORE_RESTRICTED_APPS
}
