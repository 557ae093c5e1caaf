package com.obvovo.ui

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.obvovo.MainActivity
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.StandInTest
import com.obvovo.protection.ProtectionPrefs
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric

/**
 * The 首页 tab, alone in its class: run after other pages in the same JVM, Compose did not go idle here once
 * the wallet store changed under the stopped home.
 */
class HomeTabTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeCountsAnAppChosenWhileAnotherActivityWasOverIt() {
        signUp()
        ProtectionPrefs.setOnboardingDone(context, true)
        val store = ProductionWalletStoreProvider.get(context)
        store.saveProtectedPackages(emptySet())
        val home = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "home"),
        ).setup()
        compose.waitUntil(5_000) { has("保护中 0 个 App") }

        home.pause().stop()
        store.saveProtectedPackages(setOf("com.example.alpha"))
        home.restart().resume()
        compose.waitUntil(5_000) { has("保护中 1 个 App") }
    }
}
