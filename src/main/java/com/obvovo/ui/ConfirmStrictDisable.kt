/*
 * Hands the external facts and a snapshot of the removal state to the controller for confirmation;
 * the strong-cooldown flag is cleared only when it returns true.
 */
package com.obvovo.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obvovo.removal.RemovalExternalFacts
import com.obvovo.removal.RemovalProtectionController
import com.obvovo.removal.RemovalProtectionState

suspend fun confirmStrictDisable(controller: RemovalProtectionController, facts: RemovalExternalFacts, removalState: State<RemovalProtectionState>, showStrongCooldown: MutableState<Boolean>) {
    val confirmed = controller.confirmDisableStrict(facts, removalState.value)
    if (confirmed) showStrongCooldown.value = false
}
