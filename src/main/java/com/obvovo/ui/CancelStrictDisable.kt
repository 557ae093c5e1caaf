/*
 * Hands cancellation of the strict disable straight to the controller.
 */
package com.obvovo.ui

import com.obvovo.removal.RemovalProtectionController

suspend fun cancelStrictDisable(controller: RemovalProtectionController) {
    controller.cancelDisableStrict()
}
