/*
 * Suspending wrapper that marks device admin as requested on the removal controller.
 */
package com.obvovo.ui

import com.obvovo.removal.RemovalProtectionController

internal suspend fun markDeviceAdminRequested(removalController: RemovalProtectionController) {
    removalController.markDeviceAdminRequested()
}
