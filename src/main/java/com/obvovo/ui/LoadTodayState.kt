/*
 * Builds a TodayRepository over the wallet store and the application context, then reads today's
 * UI state for the given effective protected packages.
 */
package com.obvovo.ui

import android.content.Context

import com.obvovo.data.ProductionWalletStore
import com.obvovo.membership.EffectiveProtectedPackages
import com.obvovo.product.TodayRepository
import com.obvovo.product.TodayUiState

internal suspend fun loadTodayState(
    store: ProductionWalletStore,
    context: Context,
    effectivePackages: EffectiveProtectedPackages,
): TodayUiState = TodayRepository(store, context.applicationContext).read(effectivePackages)
