package com.obvovo.student

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeText

/** [StudentEntertainmentRulesScreen] 的娱乐 App 卡片内容：显示已选数量和选择按钮。 */
internal fun StudentEntertainmentRulesColumnContent(
    entertainmentAppCount: Int,
    onChooseApps: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Text("娱乐 App", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    Text(
        text = "已选择 $entertainmentAppCount 个。只有这些 App 计入孩子的娱乐时长；其他被保护的 App 不受娱乐额度影响。",
        style = MyTimeText.caption,
    )
    Spacer(Modifier.height(12.dp))
    GoldenPillButton("选择娱乐 App", onChooseApps, Modifier.fillMaxWidth())
}
