/*
 * Suspending pass-through that returns todayEarnedSeconds for the given store.
 */
package com.obvovo.ui

import com.obvovo.data.ProductionWalletStore

internal suspend fun earnTodaySeconds(store: ProductionWalletStore) = todayEarnedSeconds(store)
