/*
 * Builds the screen for choosing protected apps. It turns the stored protected set and the
 * signed-in membership into configured, effective and suspended lists, draws one row per
 * configured package, then lists launcher apps not yet protected, filtered by the search text.
 * Tapping add saves the stored set plus that package in a coroutine. The rows and the dialog at
 * the end share suspendedPackage: while it holds a package name, the dialog offers to keep or
 * remove that package.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.WalletUiState
import com.obvovo.membership.EntitlementManager
import com.obvovo.membership.effectiveProtectedPackages
import com.obvovo.net.AuthStore
import kotlinx.coroutines.launch

/**
 * The 限制 tab and AppSelectorActivity's page: the protected apps (beyond the membership's limit
 * they are kept but suspended), and the launcher apps to add, with a search field.
 */
@Composable
fun ProtectedAppsScreen(store: ProductionWalletStore, state: WalletUiState) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val auth by AuthStore.state(context).collectAsState()
    val membership = EntitlementManager.forMembership(auth.membership, auth.vipExpireAt)
    // The header counts packages.effective while the card lists every entry of
    // packages.configured, so the two can differ; each row is told whether its package is in
    // packages.suspended.
    val packages = state.protectedPackages.effectiveProtectedPackages(membership)
    val suspendedPackage = remember { mutableStateOf("") }
    val query = remember { mutableStateOf("") }
    // The list starts empty and is filled only when the loader returns inside produceState's
    // coroutine, so the add section shows no apps at first.
    val apps by produceState(emptyList<LaunchableApp>()) { value = LaunchableAppsLoader(context)() }

    MyTimePage {
        ScreenHeader("限制", "选择要保护的 App，打开它们时会消耗可用时间")
        Spacer(Modifier.height(12.dp))
        SectionTitle("正在保护 · ${packages.effective.size} 个")
        GoldenCard {
            if (packages.configured.isEmpty()) Text("还没有选择 App", style = MyTimeText.cardBody)
            // Each row also gets the shared suspendedPackage state, which is the same state the
            // dialog below reads.
            packages.configured.forEach { pkg ->
                val row = ProtectedAppRow(pkg in packages.suspended, pkg, suspendedPackage, scope, store, state.protectedPackages, context)
                with(row) { invoke() }
            }
        }
        Spacer(Modifier.height(16.dp))
        SectionTitle("添加 App")
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = { Text("搜索 App") },
            singleLine = true,
            trailingIcon = { SearchClearIcon(query)() },
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Trimmed once so stray spaces don't block a match; " mail " matches a label or package
        // name containing "Mail" in any case.
        val q = query.value.trim()
        // Apps already in the stored set are hidden, so an added app drops out of this list once
        // the save updates state.
        apps.filter { it.packageName !in state.protectedPackages }
            .filter { q.isEmpty() || it.label.contains(q, ignoreCase = true) || it.packageName.contains(q, ignoreCase = true) }
            .forEach { app ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    AppIcon(app.packageName, 38.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(app.label, style = MyTimeText.cardTitle, modifier = Modifier.weight(1f))
                    // The new set is the state's set at tap time plus this package, saved in the
                    // screen's coroutine scope rather than in the click handler.
                    TextButton(onClick = {
                        scope.launch { SaveProtectedPackagesOnIo(store, state.protectedPackages + app.packageName).run() }
                    }) { Text("添加") }
                }
            }
        Spacer(Modifier.height(80.dp))
    }

    if (suspendedPackage.value.isNotEmpty()) {
        // The name is copied before the buttons clear suspendedPackage, so the remove coroutine
        // still knows which package to drop.
        val pkg = suspendedPackage.value
        AlertDialog(
            onDismissRequest = { suspendedPackage.value = "" },
            title = { Text("升级 VIP 可保护") },
            text = { Text("免费账号可保护 ${EntitlementManager.FREE_PROTECTED_APPS_LIMIT} 个 App，「${appLabelOf(context, pkg)}」已暂停保护。升级 VIP 后可同时保护多个 App。") },
            confirmButton = { TextButton(onClick = { suspendedPackage.value = "" }) { Text("知道了") } },
            dismissButton = {
                TextButton(onClick = {
                    suspendedPackage.value = ""
                    scope.launch { removeProtectedPackage(store, state.protectedPackages, pkg) }
                }) { Text("移除") }
            },
        )
    }
}
