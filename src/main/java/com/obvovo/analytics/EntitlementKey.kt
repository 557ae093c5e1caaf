/*
 * Names five entitlements as plain constants with no data or behaviour.
 */
package com.obvovo.analytics

enum class EntitlementKey {
    MULTI_APP,
    ADVANCED_RULES,
    EXTENDED_ANALYTICS,
    FOCUS_MODE,
    NIGHT_PROTECTION,
}
