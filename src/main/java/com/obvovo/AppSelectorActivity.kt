/*
 * Opens the protected-apps screen: a membership refresh starts in the background while the UI is
 * built from the wallet store's state flow. The screen renders at once and recomposes whenever
 * that flow emits.
 */
package com.obvovo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.AuthStore
import com.obvovo.ui.ProtectedAppsScreen
import kotlinx.coroutines.launch

/**
 * Hosts [ProtectedAppsScreen] and refreshes the membership state on entry.
 */
class AppSelectorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The refresh runs on lifecycleScope, so it is cancelled if the activity is destroyed
        // first, and it does not hold up setContent.
        lifecycleScope.launch {
            AuthStore.forceRefreshMembership(applicationContext, "protected_apps_entry")
        }
        setContent {
            MaterialTheme {
                val store = remember { ProductionWalletStoreProvider.get(applicationContext) }
                val state by store.uiState.collectAsState()
                ProtectedAppsScreen(store = store, state = state)
            }
        }
    }
}
