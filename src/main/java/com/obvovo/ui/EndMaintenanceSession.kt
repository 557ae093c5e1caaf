/*
 * Suspending wrapper that ends the removal controller's maintenance session.
 */
package com.obvovo.ui

import com.obvovo.removal.RemovalProtectionController

internal suspend fun endMaintenanceSession(removalController: RemovalProtectionController) {
    removalController.endMaintenanceSession()
}
