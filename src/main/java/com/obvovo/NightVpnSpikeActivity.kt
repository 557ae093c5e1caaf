/*
 * Shows a full-screen panel that starts and stops NightVpnSpikeService and shows its current
 * state. The service's status and detail are read through its static accessors when the activity
 * is created and every 500 ms after that. They are kept in Compose state, so the status text
 * updates on its own. Starting needs the user's VPN consent: startVpn either opens the system
 * consent screen and starts the service from onActivityResult, or starts it at once when consent
 * already exists. Stopping just sends ACTION_STOP.
 */
package com.obvovo

import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obvovo.ui.MyTimeSystemBars

class NightVpnSpikeActivity : ComponentActivity() {

    private companion object {
        /**
         * Tags the consent request so that onActivityResult can tell its result apart from results
         * of other requests.
         */
        const val REQUEST_VPN = 7008
    }

    /**
     * Compose state, so each write from the polling loop recomposes the status line; it starts as
     * inactive until onCreate reads the real value.
     */
    private var status by mutableStateOf(NightVpnSpikeService.STATUS_INACTIVE)
    private var detail by mutableStateOf("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so that the first frame shows the service's current state rather
        // than the default.
        status = NightVpnSpikeService.status(this)
        detail = NightVpnSpikeService.detail(this)
        setContent {
            MaterialTheme {
                MyTimeSystemBars(Color.Black)
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .navigationBarsPadding()
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("安全保护", style = MaterialTheme.typography.headlineSmall, color = Color.White)
                    Spacer(Modifier.height(16.dp))
                    // Maps ACTIVE and ERROR to their own labels; any other status value is shown
                    // as not enabled.
                    Text("状态：${if (status == NightVpnSpikeService.STATUS_ACTIVE) "已开启" else if (status == NightVpnSpikeService.STATUS_ERROR) "异常" else "未开启"}", color = Color.White)
                    Text("临时阻断互联网连接，降低远程操控风险", color = Color.White)
                    Spacer(Modifier.height(20.dp))
                    Button(onClick = { startVpn() }, modifier = Modifier.fillMaxWidth()) {
                        Text("开启保护")
                    }
                    Spacer(Modifier.height(8.dp))
                    // Stopping sends ACTION_STOP with no consent check, since tearing the VPN down
                    // needs no permission.
                    Button(
                        onClick = {
                            startService(Intent(this@NightVpnSpikeActivity, NightVpnSpikeService::class.java).setAction(NightVpnSpikeService.ACTION_STOP))
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("停止保护")
                    }
                    // Keyed on Unit, so it is launched once when this enters composition and
                    // cancelled when it leaves; cancellation takes effect at delay, which ends the
                    // loop.
                    LaunchedEffect(Unit) {
                        while (true) {
                            status = NightVpnSpikeService.status(this@NightVpnSpikeActivity)
                            detail = NightVpnSpikeService.detail(this@NightVpnSpikeActivity)
                            kotlinx.coroutines.delay(500)
                        }
                    }
                }
            }
        }
    }

    private fun startVpn() {
        // Returns null when this app already holds VPN consent, otherwise an Intent for the system
        // consent dialog.
        val prepare = VpnService.prepare(this)
        android.util.Log.i("NightVpnSpikeActivity", "VpnService.prepare authorized=${prepare == null}")
        if (prepare != null) {
            startActivityForResult(prepare, REQUEST_VPN)
        } else {
            startService(Intent(this, NightVpnSpikeService::class.java).setAction(NightVpnSpikeService.ACTION_START))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK starts the service; a refused or cancelled consent is logged with its
        // result code and leaves the service stopped.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            android.util.Log.i("NightVpnSpikeActivity", "VPN authorization result=OK")
            startService(Intent(this, NightVpnSpikeService::class.java).setAction(NightVpnSpikeService.ACTION_START))
        } else if (requestCode == REQUEST_VPN) {
            android.util.Log.w("NightVpnSpikeActivity", "VPN authorization result=$resultCode")
        }
    }
}
