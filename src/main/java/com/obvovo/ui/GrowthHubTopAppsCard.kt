/*
 * Lists where recent time went, taking the top apps from the shared growth facts. Each entry is
 * drawn as a row with the app icon, a label resolved through the held Context, and the formatted
 * spend duration. An empty list shows a single caption instead of rows.
 */
package com.obvovo.ui

import android.content.Context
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
import com.obvovo.product.GrowthFactMetrics

internal class GrowthHubTopAppsCard(
    private val growthFacts: MutableState<GrowthFactMetrics>,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("数字时间主要去了哪里", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(8.dp))
        if (growthFacts.value.topApps.isEmpty()) {
            Text("最近 7 天还没有使用受保护 App 的时间", style = MyTimeText.caption)
        } else {
            // Only the first five entries are shown, in the order topApps already has, since no
            // sorting happens here.
            growthFacts.value.topApps.take(5).forEach { usage ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AppIcon(packageName = usage.packageName, size = 28.dp)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the label all width left after the icon and spacer, which
                    // pushes the duration text to the row's end.
                    Text(
                        appLabelOf(context, usage.packageName),
                        modifier = Modifier.weight(1f),
                        style = MyTimeText.cardBody,
                    )
                    Text(formatDuration(usage.spendSeconds), style = MyTimeText.caption)
                }
            }
        }
    }
}
