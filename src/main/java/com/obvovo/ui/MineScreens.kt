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
import com.obvovo.net.AuthStore
import com.obvovo.profile.UserProfileStore

/** The 我的 page: profile summary (to the account page), medals and history, about and help. */
@Composable
fun MineScreen(navigate: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val auth = AuthStore.state(context.applicationContext).collectAsState()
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
            GoldenMineAchievementRows(openMedals = { navigate("medals") }, openActivityHistory = { navigate("history") })
        }
        Spacer(Modifier.height(12.dp))
        GoldenCard {
            MineRow("外观与主题", "当前主题：${ThemeCatalog.of(MyTimeColors.themeId).name}") { navigate("theme") }
            GoldenMineSupportRows(openAbout = { navigate("about") }, openSupport = { navigate("about") })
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
