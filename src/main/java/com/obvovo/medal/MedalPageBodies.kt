package com.obvovo.medal

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.ScreenHeader

// Shared page bodies used by the composables in MedalScreens.kt.
object MedalPageBodies {

    /**
     * Both bodies draw the same header, then an 8 dp gap, then a caption. Change them together so
     * the hidden page and the not-found page keep the same layout.
     */
    object MedalScreens {

        // Shown when medals are hidden in student mode.
        internal val hiddenBody: @Composable ColumnScope.() -> Unit = {
            ScreenHeader("勋章"); Spacer(Modifier.height(8.dp))
        Text("学生模式下暂不显示勋章。", style = MyTimeText.caption)
        }

        // Shown when the requested medal id is unknown.
        internal val notFoundBody: @Composable ColumnScope.() -> Unit = {
            ScreenHeader("勋章"); Spacer(Modifier.height(8.dp))
        Text("未找到该勋章。", style = MyTimeText.caption)
        }
    }
}
