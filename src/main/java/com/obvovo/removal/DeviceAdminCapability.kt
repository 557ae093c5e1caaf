/*
 * Abstraction answering whether device admin is supported and currently active.
 */
package com.obvovo.removal

interface DeviceAdminCapability {
    fun isSupported(): Boolean
    fun isActive(): Boolean
}
