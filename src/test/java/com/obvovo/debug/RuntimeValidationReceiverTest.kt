/*
 * Sends the debug actions to RuntimeValidationReceiver as ordered broadcasts and reads the result
 * text it sets. Checks that WALLET_RESET writes the production wallet and that DUMP then answers
 * the same text.
 */
package com.obvovo.debug

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.obvovo.data.ProductionWalletStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RuntimeValidationReceiverTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The intent's action is prefixed with com.obvovo.debug. and aimed at the receiver class. A
     * final receiver captures resultData, and idling the main looper delivers both receivers
     * before returning. Returns null if nothing set a result.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}): String? {
        var answer: String? = null
        val intent = Intent("com.obvovo.debug.$action").setClass(context, RuntimeValidationReceiver::class.java).apply(extras)
        context.sendOrderedBroadcast(intent, null, object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) { answer = resultData }
        }, null, 0, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    @Test
    fun walletResetSetsTheProductionWalletAndDumpAnswers() {
        // 2 minutes become 120 s of available balance.
        val reset = send("WALLET_RESET") { putExtra("minutes", 2L) }
        assertEquals(120L, ProductionWalletStoreProvider.get(context).loadWallet().availableSeconds)
        assertTrue(reset.orEmpty().startsWith("wallet="))
        // Nothing changes between the two broadcasts, so the dump text must equal the reset's
        // answer.
        assertEquals(reset, send("DUMP"))
    }
}
