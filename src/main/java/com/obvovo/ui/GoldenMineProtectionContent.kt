/*
 * Draws the body of the protection card on the mine screen from an injected package summary,
 * health flags and navigation callbacks. Reading top to bottom, it shows an optional header with
 * the protected-app count, then a preview grid and a status line chosen from the core health flag
 * and the effective list. Below those come an optional suspended-app note, an optional count of
 * setup hints, and two action buttons. Taps only call the passed lambdas, so navigation belongs to
 * the caller.
 */
package com.obvovo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obvovo.membership.EffectiveProtectedPackages
import com.obvovo.protection.ProtectionHealth

// Content of the protection card on the mine screen.
internal class GoldenMineProtectionContent(
    private val effectivePackages: EffectiveProtectedPackages,
    private val openProtectedApps: () -> Unit,
    private val openProtectionHealth: () -> Unit,
    private val openProtectionSetup: () -> Unit,
    private val protectionCoreHealthy: Boolean,
    private val usageGranted: MutableState<Boolean>,
    private val mineProtectionHealthDelegate: MutableState<ProtectionHealth>,
) {

    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // The header is gated on the configured list but shows the effective list's size, so the
        // two numbers can differ.
        if (effectivePackages.configured.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openProtectedApps),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "正在保护的 App",
                    style = MyTimeText.caption.copy(fontSize = 11.sp),
                    color = MyTimeColors.textSecondary.copy(alpha = 0.85f),
                )
                // The weighted spacer takes the leftover width and pushes the count to the row's
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "${effectivePackages.effective.size} 个",
                    style = MyTimeText.caption.copy(fontSize = 11.sp),
                    color = MyTimeColors.textSecondary.copy(alpha = 0.85f),
                )
            }
            Spacer(Modifier.height(10.dp))
        }

        // Unlike the header, the grid is drawn even when no packages are configured.
        ProtectedAppsPreviewGrid(
            effectivePackages = effectivePackages,
            onClick = openProtectedApps,
        )

        Spacer(Modifier.height(10.dp))
        // This is a plain constructor Boolean, not a state, so a change only shows when the caller
        // builds a new instance. The two MutableState fields are read during composition and
        // trigger recomposition on their own.
        val health = protectionCoreHealthy
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openProtectionHealth),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StatusDot(if (health) MyTimeColors.positive else MyTimeColors.warning)
            Spacer(Modifier.width(8.dp))
            // The branch order matters: an unhealthy core wins even with zero effective apps, so
            // the repair prompt is never hidden by the empty-list hint.
            val label = when {
                !health -> "时间保护需要恢复 · 点这里修复"
                effectivePackages.effective.isEmpty() -> "添加一个 App 就开始保护"
                else -> "保护运行正常"
            }
            Text(
                text = label,
                style = MyTimeText.caption.copy(fontSize = 11.sp),
                color = if (health) {
                    MyTimeColors.textSecondary.copy(alpha = 0.85f)
                } else {
                    MyTimeColors.warnText
                },
            )
        }

        // This note appears only when at least one app is suspended, and it shows the suspended
        // count.
        if (effectivePackages.suspended.isNotEmpty()) {
            Text(
                text = "${effectivePackages.suspended.size} 个 App 已暂停保护 · 升级 VIP 可保护",
                style = MyTimeText.caption.copy(fontSize = 11.sp),
                color = MyTimeColors.textSecondary.copy(alpha = 0.85f),
                modifier = Modifier.padding(top = 4.dp),
            )
        }

        // This builds zero to two hints. For example, a disabled service with usage access granted
        // gives one hint and the text reads "还有 1 项".
        val optimizationHints = buildList {
            if (!mineProtectionHealthDelegate.value.serviceEnabled) {
                add("开启无障碍服务")
            }
            if (!usageGranted.value) {
                add("允许使用情况访问")
            }
        }
        // Only the hint count is shown, not the hints themselves, and tapping it opens setup
        // rather than fixing anything directly.
        if (optimizationHints.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "还有 ${optimizationHints.size} 项稳定性优化建议 ›",
                style = MyTimeText.caption.copy(fontSize = 11.sp),
                color = MyTimeColors.textSecondary.copy(alpha = 0.8f),
                modifier = Modifier.clickable(onClick = openProtectionSetup),
            )
        }

        Spacer(Modifier.height(10.dp))
        // Both buttons get weight 1f, so they split the width equally after the 10dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            MineSecondaryAction(
                modifier = Modifier.weight(1f),
                text = "管理保护 App",
                onClick = openProtectedApps,
            )
            MineSecondaryAction(
                modifier = Modifier.weight(1f),
                text = "保护设置",
                onClick = openProtectionSetup,
            )
        }
    }
}
