/*
 * Renders the body of an update prompt inside a column. It shows the new version, a notice that
 * the current version must be updated before use continues, optional release notes, and an update
 * button. The button passes the context and update info to UpdateManager.download.
 */
package com.obvovo.ui

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obvovo.net.MyTimeApi
import com.obvovo.update.UpdateManager

internal class UpdateAvailableContent(
    private val info: MyTimeApi.UpdateInfo,
    private val context: Context,
) {
    @Composable
    fun ColumnScope.Content() {
        // The raw version name goes through UpdateManager.publicVersionName before it is
        // displayed.
        Text("发现新版本 ${UpdateManager.publicVersionName(info.versionName)}", style = MyTimeText.cardTitle)
        Spacer(Modifier.height(8.dp))
        Text("当前版本过旧，需要更新后才能继续使用。", style = MyTimeText.cardBody)
        // Blank or whitespace-only notes are skipped along with their spacer, so no empty gap is
        // left.
        if (info.releaseNotes.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(info.releaseNotes, style = MyTimeText.caption)
        }
        Spacer(Modifier.height(14.dp))
        PrimaryAction("立即更新", onClick = { UpdateManager.download(context, info) }, modifier = Modifier.fillMaxWidth())
    }
}
