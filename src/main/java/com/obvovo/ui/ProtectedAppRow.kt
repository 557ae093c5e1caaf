/*
 * Draws one entry of a protected-app list inside a Column: the app icon, its label, a status
 * caption and a remove button. The suspended flag decides whether the row can be tapped, how the
 * label and caption are coloured and which caption is shown. Tapping a suspended row writes its
 * package into the shared state. Remove launches a coroutine that saves the protected set without
 * this package.
 */
package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.data.ProductionWalletStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProtectedAppRow(
    private val suspended: Boolean,
    private val pkg: String,
    private val suspendedPackage: MutableState<String>,
    private val scope: CoroutineScope,
    private val store: ProductionWalletStore,
    private val protectedPackages: Set<String>,
    private val context: Context,
) {
    /**
     * Because invoke is an extension on ColumnScope, the row can only be called inside a Column's
     * content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier
                // Only suspended rows react to taps; they remember which package was picked.
                .clickable(
                    enabled = suspended,
                    onClick = remember(pkg) { { suspendedPackage.value = pkg } },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppIcon(pkg, 38.dp)
            Spacer(Modifier.width(12.dp))
            // A weight of 1f makes the text take all the width left after the icon and button,
            // which pushes the button to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    appLabelOf(context, pkg),
                    color = if (suspended) MyTimeColors.textSecondary else MyTimeColors.textPrimary,
                    style = MyTimeText.cardTitle,
                )
                Text(
                    if (suspended) "升级 VIP 可保护" else "保护中 · 打开时消耗可用时间",
                    color = if (suspended) MyTimeColors.negative else MyTimeColors.textPrimary,
                    style = MyTimeText.caption,
                )
            }
            // The keys cover every captured value, so the callback is rebuilt when the set or the
            // package changes instead of saving an old set. If the package is not in the set, the
            // set is saved unchanged. The button works on suspended rows too.
            TextButton(
                onClick = remember(scope, store, protectedPackages, pkg) {
                    { scope.launch { store.saveProtectedPackages(protectedPackages - pkg) } }
                },
                content = { Text("移除") },
            )
        }
    }
}
