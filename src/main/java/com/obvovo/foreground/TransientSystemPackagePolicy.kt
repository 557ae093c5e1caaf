/*
 * Name-based checks that the resolver uses to spot short-lived system windows and home-screen
 * launchers.
 */
package com.obvovo.foreground

class TransientSystemPackagePolicy {
    private val transientPackages = setOf(
        "android",
        "com.android.systemui",
        "com.google.android.permissioncontroller",
        "com.android.permissioncontroller",
        "com.google.android.inputmethod.latin",
        "com.sohu.inputmethod.sogou.xiaomi",
        "com.miui.securitycenter"
    )

    /**
     * Null is never transient, while any name containing inputmethod, in any case, always is.
     */
    fun isTransient(packageName: String?): Boolean {
        if (packageName == null) return false
        return packageName in transientPackages || packageName.contains("inputmethod", ignoreCase = true)
    }

    /**
     * Null counts as a launcher, as does any name containing launcher, ignoring case.
     */
    fun isLauncher(packageName: String?): Boolean {
        if (packageName == null) return true
        return packageName.contains("launcher", ignoreCase = true) || packageName == "com.miui.home"
    }
}
