/*
 * Builds a new EarnManager over the store on each call and returns its recoverRunningSession
 * result.
 */
package com.obvovo.ui

import com.obvovo.data.ProductionWalletStore
import com.obvovo.earn.EarnManager

internal suspend fun recoverRunningSession(store: ProductionWalletStore) =
    EarnManager(store = store).recoverRunningSession()
