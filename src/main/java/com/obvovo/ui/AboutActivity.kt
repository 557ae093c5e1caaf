/*
 * Renders the app's About page in Compose, hosted by a bare activity that applies the saved theme
 * and finishes on back. The page shows the logo and tagline, rows that open the walkthrough and
 * support screens, and a version row that starts an update check. A safety section appears only in
 * non-Play builds and an analytics readout only in debug builds. Four remembered state values link
 * the parts: checking and statusMessage drive the version row text, updateInfo opens the update
 * dialog, and diagnostics opens the readout dialog.
 */
package com.obvovo.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.obvovo.BuildConfig
import com.obvovo.NightVpnSpikeActivity
import com.obvovo.R
import com.obvovo.analytics.ExperienceAnalytics
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.MyTimeApi
import com.obvovo.update.UpdateManager
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

/** Hosts AboutScreen. */
class AboutActivity : ComponentActivity() {
    /**
     * Applies the stored theme before setContent, so the composed page reads it, and passes finish
     * as the back action so leaving the page closes the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        setContent { MaterialTheme { AboutScreen(onBack = ::finish) } }
    }
}

@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Computed once and kept across recompositions; any exception from the package lookup or
    // publicVersionName falls back to "-", so the row never shows an empty version.
    val version = remember {
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            "v${UpdateManager.publicVersionName(info.versionName)}"
        }.getOrDefault("-")
    }
    // This scope is tied to the composition, so an update check still running when the page leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var updateInfo by remember { mutableStateOf<MyTimeApi.UpdateInfo?>(null) }
    var diagnostics by remember { mutableStateOf<String?>(null) }

    // The checking flag drops repeat taps while a check runs, and the old message is cleared first
    // so the row shows the in-progress text rather than a stale result.
    fun checkForUpdate() {
        if (checking) return
        checking = true
        statusMessage = null
        scope.launch {
            val update = UpdateManager.check(context)
            // A non-null result opens the update dialog below; a null result sets statusMessage
            // instead, which the version row then reports as up to date.
            updateInfo = update
            statusMessage = if (update == null) "当前已是最新版本" else null
            checking = false
        }
    }

    MyTimePage(MyTimeColors.pageBackground) {
        GoldenTextAction("‹ 返回", onBack)

        Spacer(Modifier.height(32.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = "MyTime",
                modifier = Modifier.size(96.dp),
            )
        }
        Spacer(Modifier.height(18.dp))
        Text("MyTime", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MyTimeText.pageTitle)
        Spacer(Modifier.height(8.dp))
        Text(
            "把时间，还给自己。",
            Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MyTimeText.pageSubtitle,
        )

        Spacer(Modifier.height(24.dp))
        GoldenCard {
            MineRow(
                "1 分钟了解 MyTime",
                "它是什么，怎么用",
            ) {
                context.startActivity(Intent(context, WalkthroughActivity::class.java))
            }
            MineRow(
                "帮助与反馈",
                "遇到问题？联系我们",
            ) {
                context.startActivity(Intent(context, SupportActivity::class.java))
            }
        }

        Spacer(Modifier.height(12.dp))
        GoldenCard {
            // Precedence is checking, then found update, then the up-to-date result, then the bare
            // version; e.g. with version "v1.2" and an update found the row reads "v1.2 · 发现新版本".
            val status = when {
                checking -> "检查中…"
                updateInfo != null -> "$version · 发现新版本"
                statusMessage != null -> "$version · 已是最新版本"
                else -> version
            }
            VersionUpdateRow(status, ::checkForUpdate)
        }

        // The safety row that opens NightVpnSpikeActivity is built only when PLAY_RELEASE is
        // false.
        if (!BuildConfig.PLAY_RELEASE) {
            Spacer(Modifier.height(12.dp))
            GoldenCard {
                Text("安全与恢复", style = MyTimeText.cardTitle)
                Spacer(Modifier.height(4.dp))
                MineRow("安全保护", "手机断网保护") {
                    context.startActivity(Intent(context, NightVpnSpikeActivity::class.java))
                }
            }
        }

        if (BuildConfig.DEBUG) {
            Spacer(Modifier.height(12.dp))
            GoldenCard {
                // Builds the readout only when tapped, from the most recent session; with no
                // sessions every field falls back to "无" or 0.
                MineRow("Analytics Diagnostics", "只读调试信息") {
                    val sessions = ExperienceAnalytics.sessions(context)
                    val stops = ExperienceAnalytics.voluntaryStops(context)
                    val wallet = ProductionWalletStoreProvider.get(context.applicationContext)
                    val baseline = ExperienceAnalytics.baseline(context, wallet.entries())
                    val active = sessions.lastOrNull()
                    diagnostics = buildString {
                        append("当前会话: ").append(active?.packageName ?: "无").append('\n')
                        append("最近结束: ").append(active?.endReason ?: "无").append('\n')
                        append("时长: ").append(active?.durationMs ?: 0L).append(" ms\n")
                        append("钱包起止: ").append(active?.walletAtStart ?: 0L)
                            .append(" → ").append(active?.walletAtEnd ?: 0L).append('\n')
                        // A session counts as today's when its start time, converted with the
                        // device time zone, falls on the current local date; voluntary stops below
                        // use the same rule on their timestamp.
                        append("今日 Session: ").append(sessions.count {
                            Instant.ofEpochMilli(it.startedAt).atZone(
                                ZoneId.systemDefault()
                            ).toLocalDate() == LocalDate.now()
                        }).append('\n')
                        append("今日主动停下: ").append(stops.count {
                            Instant.ofEpochMilli(it.timestamp).atZone(
                                ZoneId.systemDefault()
                            ).toLocalDate() == LocalDate.now()
                        }).append('\n')
                        // Shows the baseline state and its valid days over a fixed target of 7,
                        // e.g. "BUILDING 3/7".
                        append("基线: ").append(if (baseline.ready) "READY" else "BUILDING")
                            .append(" ").append(baseline.validDays).append("/7")
                    }
                }
            }
        }

        Spacer(Modifier.height(80.dp))
    }

    // Copied into a local val because updateInfo is a delegated property, which Kotlin cannot
    // smart-cast after the null check.
    val activeUpdate = updateInfo
    if (activeUpdate != null) {
        // For a forced update, taps outside and back presses are ignored and no postpone button is
        // shown, so the dialog can only lead to downloading.
        Dialog(onDismissRequest = { if (!activeUpdate.forceUpdate) updateInfo = null }) {
            GoldenCard {
                Text(
                    "发现新版本 ${UpdateManager.publicVersionName(activeUpdate.versionName)}",
                    style = MyTimeText.cardTitle,
                )
                // Blank release notes are skipped along with their spacer, so the buttons sit
                // directly under the title.
                if (activeUpdate.releaseNotes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(activeUpdate.releaseNotes, style = MyTimeText.cardBody)
                }
                Spacer(Modifier.height(14.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (!activeUpdate.forceUpdate) {
                        GoldenPillButton("稍后更新", { updateInfo = null }, Modifier.weight(1f))
                    }
                    PrimaryAction("立即更新", {
                        // Starts the download without clearing updateInfo, so the dialog stays on
                        // screen afterward.
                        UpdateManager.download(context, activeUpdate)
                    }, Modifier.weight(1f))
                }
            }
        }
    }

    // The readout dialog stays open while diagnostics is non-null; both dismissing and the close
    // button set it to null.
    diagnostics?.let { text ->
        AlertDialog(
            onDismissRequest = { diagnostics = null },
            confirmButton = { TextButton(onClick = { diagnostics = null }) { Text("关闭") } },
            title = { Text("Analytics Diagnostics") },
            text = { Text(text) },
        )
    }
}

/**
 * Gives the version row a fixed title; only the status text and click action vary.
 */
@Composable
private fun VersionUpdateRow(
    status: String,
    onClick: () -> Unit,
) {
    MineRow("版本与更新", status, onClick)
}
