/*
 * Renders one section of a home card from a TodayUiState: a title, then either an empty-state
 * caption or one row per top-spending app. Each row shows the app's icon, its label from the given
 * Context and its formatted time.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.product.TodayUiState

internal class GoldenHomeTopAppsContent(private val today: TodayUiState, private val context: Context) {
  @Composable
  fun ColumnScope.Content() {
    Text("时间去哪里了", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(6.dp))
    // When the list is empty, only the caption is shown, so the card never has zero rows.
    if (today.topSpendApps.isEmpty()) {
      Text("今天还没有使用受保护 App 的时间", style = MyTimeText.caption)
    } else {
      // Each entry splits into a package name and a duration in milliseconds. Rows keep the list's
      // order.
      today.topSpendApps.forEach { (pkg, ms) ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
          AppIcon(packageName = pkg, size = 28.dp)
          Spacer(Modifier.width(10.dp))
          // Because this label has weight 1f, it takes all the width the icon and duration leave,
          // so the duration sits at the row's right edge.
          Text(
              appLabelOf(context, pkg),
              modifier = Modifier.weight(1f),
              style = MyTimeText.cardBody,
          )
          Text(
              formatDuration(ms),
              style = MyTimeText.caption,
          )
        }
      }
    }
  }
}
