package com.obvovo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.insight.UsageStatsSource
import com.obvovo.membership.EffectiveProtectedPackages
import com.obvovo.membership.EntitlementManager
import com.obvovo.membership.effectiveProtectedPackages
import com.obvovo.net.AuthStore
import com.obvovo.protection.ProtectionHealthReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.obvovo.profile.UserProfileStore

/** The 我的 page: profile summary (to the profile page), protection card, medals and history, about and help. */
@Composable
fun MineScreen(navigate: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val auth = AuthStore.state(context.applicationContext).collectAsState()
    val health = remember { mutableStateOf(ProtectionHealthReader.read(context)) }
    val usageGranted = remember { mutableStateOf(UsageStatsSource(context).hasUsageAccess()) }
    val packages by produceState<EffectiveProtectedPackages?>(null, auth.value.membership, auth.value.vipExpireAt) {
        value = withContext(Dispatchers.IO) {
            ProductionWalletStoreProvider.get(context.applicationContext).loadProtectedPackages()
                .effectiveProtectedPackages(EntitlementManager.forMembership(auth.value.membership, auth.value.vipExpireAt))
        }
    }
    MyTimePage {
        GoldenTextAction("‹ 返回", onBack)
        ScreenHeader("我的")
        GoldenCard(Modifier.clickable { navigate("profile") }) {
            GoldenMineCardContent(
                authState = auth,
                avatarKind = UserProfileStore.avatarKind(context),
                avatarPreset = UserProfileStore.presetId(context).orEmpty(),
                nickname = UserProfileStore.nickname(context),
                context = context,
            )
        }
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            GoldenMineProtectionContent(
                effectivePackages = packages ?: EffectiveProtectedPackages(emptyList(), emptyList(), emptyList()),
                openProtectedApps = { navigate("apps") },
                openProtectionHealth = { navigate("health") },
                openProtectionSetup = { navigate("protection_setup") },
                protectionCoreHealthy = health.value.isUserHealthy,
                usageGranted = usageGranted,
                mineProtectionHealthDelegate = health,
            )(this)
        }
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            GoldenMineAchievementRows(openMedals = { navigate("medals") }, openActivityHistory = { navigate("history") })
        }
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            MineRow("外观与主题", "当前主题：${ThemeCatalog.of(MyTimeColors.themeId).name}") { navigate("theme") }
            GoldenMineSupportRows(openAbout = { context.startActivity(android.content.Intent(context, AboutActivity::class.java)) }, openSupport = { context.startActivity(android.content.Intent(context, SupportActivity::class.java)) })
        }
    }
}

/** 外观与主题: every ThemeCatalog option; a tap saves it and applies it at once. */
@Composable
fun ThemePickerScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    MyTimePage {
        GoldenTextAction("‹ 返回", onBack)
        ScreenHeader("外观与主题")
        GoldenCard {
            ThemeCatalog.options.forEach { option ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            ThemeRepository.save(context, option.id)
                            MyTimeColors.setTheme(option.id)
                        }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(option.name, style = MyTimeText.cardTitle)
                        Text(option.subtitle, style = MyTimeText.caption)
                    }
                    if (MyTimeColors.themeId == option.id) Text("已选", style = MyTimeText.caption, color = MyTimeColors.primary)
                }
            }
        }
    }
}

/** Icons of the protected apps (up to eight), or an add prompt when there are none; a tap opens the list. */
@Composable
fun ProtectedAppsPreviewGrid(effectivePackages: EffectiveProtectedPackages, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (effectivePackages.effective.isEmpty()) {
            Text("还没有受保护的 App · 点这里添加 ›", style = MyTimeText.cardBody, color = MyTimeColors.textSecondary)
        }
        effectivePackages.effective.take(8).forEach { AppIcon(it, 32.dp) }
    }
}
