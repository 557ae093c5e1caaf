/*
 * Draws the full-screen block notice: a header and an explanation card, then two full-width
 * buttons that pass control to the caller's earn and leave callbacks.
 */
package com.obvovo.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Full-screen block surface: earn more time, or leave the blocked app. */
@Composable
fun BlockScreen(onEarnMyTime: () -> Unit, onLeaveNow: () -> Unit) {
    MyTimePage(scrollable = false) {
        // This weight and the matching one at the end split the spare height evenly, so the block
        // sits vertically centred.
        Spacer(Modifier.weight(1f))
        ScreenHeader("时间保护", "这个 App 现在受保护", eyebrow = "MyTime")
        Spacer(Modifier.height(16.dp))
        GoldenCard {
            Text("可用时间已用完，或正处在你设定的限制时段。", style = MyTimeText.cardTitle)
            Spacer(Modifier.height(8.dp))
            Text("完成一次专注、运动或学习，就能赚回可用时间。", style = MyTimeText.cardBody)
        }
        Spacer(Modifier.height(24.dp))
        PrimaryAction("去赚时间", onEarnMyTime, Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        MutedPillButton("现在离开", onLeaveNow, Modifier.fillMaxWidth())
        Spacer(Modifier.weight(1f))
    }
}
