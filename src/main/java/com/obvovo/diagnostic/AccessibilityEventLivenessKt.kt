@file:JvmName("AccessibilityEventLivenessKt")

package com.obvovo.diagnostic

/**
 * Null is treated as system or own, so an unknown source never counts as liveness evidence.
 */
internal fun isSystemOrOwn(packageName: String?): Boolean {
    if (packageName == null) return true
    return packageName == "com.obvovo.next" ||
        packageName.startsWith("com.miui.") ||
        packageName.startsWith("com.android.") ||
        packageName.startsWith("com.xiaomi.") ||
        packageName.startsWith("miui.") ||
        packageName == "android" ||
        packageName == "com.google.android.apps.nexuslauncher" ||
        packageName == "com.android.launcher" ||
        packageName == "com.miui.home"
}
