package com.obvovo.ui

import androidx.compose.runtime.Composable
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.WalletUiState

// Stands in until the protected-apps picker joins the build (AppSelectorActivity hosts it).
@Composable
fun ProtectedAppsScreen(store: ProductionWalletStore, state: WalletUiState) {
    MyTimePage { ScreenHeader("选择要保护的 App") }
}
