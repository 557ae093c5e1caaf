package com.obvovo.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.net.MyTimeApi
import com.obvovo.update.UpdateManager

/**
 * Update prompt card content: shows the new version with its release notes and lets the user
 * postpone the update or start the download.
 */
internal class MyTimeGoldenAppUpdateCard(
    private val info: MyTimeApi.UpdateInfo,
    private val context: Context,
    private val updateInfo: MutableState<MyTimeApi.UpdateInfo?>,
) {

    /**
     * Extension on ColumnScope, so this must be called from inside a Column; the spacers assume
     * vertical stacking.
     */
    @Composable
    fun ColumnScope.Content() {
        // The title shows UpdateManager.publicVersionName(...) rather than the raw versionName.
        Text("发现新版本 ${UpdateManager.publicVersionName(info.versionName)}", style = MyTimeText.cardTitle)
        // Blank notes skip both the spacer and the text, so no empty gap appears.
        if (info.releaseNotes.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(info.releaseNotes, style = MyTimeText.cardBody)
        }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Postponing only clears the shared updateInfo state; nothing is stored here.
            GoldenPillButton("稍后更新", onClick = {
                updateInfo.value = null
            }, modifier = Modifier.weight(1f))
            PrimaryAction(
                "立即更新",
                onClick = { UpdateManager.download(context, info) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

// The update found by the automatic check, kept for the process so home shows it again after a
// tab switch; "稍后更新" clears it.
private val knownUpdate = mutableStateOf<MyTimeApi.UpdateInfo?>(null)

/**
 * Home's update card. The automatic check runs at most every 6 hours (and never in Play builds);
 * a forced update shows UpdateAvailableContent, which has no way to put it off.
 */
@Composable
internal fun HomeUpdateCard() {
    val context = LocalContext.current
    LaunchedEffect(Unit) {
        if (UpdateManager.shouldAutoCheck(context)) UpdateManager.check(context)?.let { knownUpdate.value = it }
    }
    knownUpdate.value?.let { info ->
        UpdateCard(info, knownUpdate)
        Spacer(Modifier.height(12.dp))
    }
}

/** An update found for [shown]; a forced one shows UpdateAvailableContent, which offers no "稍后更新". */
@Composable
internal fun UpdateCard(info: MyTimeApi.UpdateInfo, shown: MutableState<MyTimeApi.UpdateInfo?>) {
    val context = LocalContext.current
    GoldenCard {
        if (info.forceUpdate) with(UpdateAvailableContent(info, context)) { Content() }
        else with(MyTimeGoldenAppUpdateCard(info, context, shown)) { Content() }
    }
}
