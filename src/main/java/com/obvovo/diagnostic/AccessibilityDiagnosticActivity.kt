/*
 * Shows the accessibility service's diagnostic state beside device build info, with buttons to
 * open system accessibility settings, copy an exported report to the clipboard, or clear stored
 * diagnostics. The activity only sets the Compose content and passes finish as the back action.
 * The screen reads a snapshot from AccessibilityDiagnostics once, when first composed, and keeps
 * it in remembered state. Only the clear button refreshes that snapshot, so events recorded while
 * the screen is open do not appear until it is recreated.
 */
package com.obvovo.diagnostic

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.obvovo.ui.MyTimePage

/** Debug-only host for the compatibility diagnostics screen (settings "兼容性诊断"). */
class AccessibilityDiagnosticActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Passing ::finish as onBack makes the back text close this activity.
        setContent { MaterialTheme { DiagnosticScreen(onBack = ::finish) } }
    }
}

@Composable
private fun DiagnosticScreen(onBack: () -> Unit) {
        val context = LocalContext.current
        // remember keeps this snapshot across recompositions, so it is not re-read on each redraw;
        // it is reassigned only after clear.
        val snapshot = remember { mutableStateOf(AccessibilityDiagnostics.snapshot(context)) }
        val copied = remember { mutableStateOf(false) }
        MyTimePage {
                Text(
                        "‹ 返回",
                        modifier = Modifier.padding(bottom = 12.dp).clickable(onClick = onBack),
                        color = MaterialTheme.colorScheme.primary,
                )
                Text("兼容性诊断", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(12.dp))
                Text("厂商 ${Build.MANUFACTURER}  ·  型号 ${Build.MODEL}")
                Text("Android ${Build.VERSION.RELEASE}  ·  ${Build.DISPLAY}")
                // The system setting is queried again on every recomposition instead of coming
                // from the remembered snapshot.
                Text("系统无障碍：${if (AccessibilityDiagnostics.systemEnabled(context)) "开启" else "关闭"}")
                Text("Service Connected：${if (snapshot.value.serviceConnected) "是" else "否"}")

                Text("Service Ready：${if (snapshot.value.serviceReady) "是" else "否"}")

                Text("规则恢复：${snapshot.value.stateRestored}")

                // Nullable fields show "-" when nothing has been recorded.
                Text("最近 Event：${snapshot.value.lastEvent ?: "-"}")

                Text("最近 BLOCK_REQUIRED：${snapshot.value.lastBlockRequired ?: "-"}")

                Text("最近 BLOCK_EXECUTED：${snapshot.value.lastBlockExecuted ?: "-"}")

                Text("最近错误：${snapshot.value.lastError ?: "-"}")
                Spacer(Modifier.height(12.dp))
                Button(
                        onClick = {
                                context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                        }
                ) { Text("打开无障碍设置") }
                // The clipboard text comes from export at click time, not from the displayed
                // snapshot. Setting copied changes this button's label until clear resets it.
                Button(
                        onClick = {
                                val cm =
                                        context.getSystemService(Context.CLIPBOARD_SERVICE) as
                                                ClipboardManager
                                cm.setPrimaryClip(
                                        ClipData.newPlainText(
                                                "MyTime Diagnostic",
                                                AccessibilityDiagnostics.export(context),
                                        )
                                )
                                copied.value = true
                        }
                ) { Text(if (copied.value) "已复制诊断信息" else "复制诊断信息") }
                // The snapshot is re-read after clearing so the screen shows the emptied state,
                // and the copied label returns to its default.
                Button(
                        onClick = {
                                AccessibilityDiagnostics.clear(context)
                                snapshot.value = AccessibilityDiagnostics.snapshot(context)
                                copied.value = false
                        }
                ) { Text("清空诊断信息") }
                // takeLast(80) returns every line when there are fewer than 80, and an empty list
                // gives empty text.
                Spacer(Modifier.height(12.dp))
                // Only the most recent 80 log lines are shown
                Column(
                        modifier =
                                Modifier.fillMaxWidth()
                ) { Text(snapshot.value.lines.takeLast(80).joinToString("\n")) }
        }
}
