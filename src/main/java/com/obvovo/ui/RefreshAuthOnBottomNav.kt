/*
 * Refreshes stored authentication if it is stale, passing the application context and a
 * bottom-navigation source label.
 */
package com.obvovo.ui

import android.content.Context

import com.obvovo.net.AuthStore

internal class RefreshAuthOnBottomNav(
    private val context: Context,
) {
    suspend operator fun invoke() {
        AuthStore.refreshIfStale(
            context.applicationContext,
            source = "BOTTOM_NAV",
        )
    }
}
