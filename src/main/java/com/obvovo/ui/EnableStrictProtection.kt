/*
 * Suspending wrapper that switches the removal controller to strict protection.
 */
package com.obvovo.ui

import com.obvovo.removal.RemovalProtectionController

internal suspend fun enableStrictProtection(removalController: RemovalProtectionController) {
    removalController.enableStrict()
}
