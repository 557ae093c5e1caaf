/*
 * Callbacks through which the coordinator requests, ends and idles blocking.
 */
package com.obvovo.enforcement

interface EnforcementListener {
    fun onBlockRequired(packageName: String) {}
    fun onBlockSessionEnded(packageName: String, reason: String) {}
    fun onProtectionIdle() {}
}
