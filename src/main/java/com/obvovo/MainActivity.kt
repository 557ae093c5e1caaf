/*
 * Routes the launcher activity between a first-run screen, a mandatory login screen and the home
 * content, based on the auth status from AuthStore. onCreate routes the current status once, then
 * routes every later status while the activity is started; AuthGatePolicy maps each status to a
 * destination. The gateLaunched flag keeps repeated statuses from stacking gate activities, and
 * appContentReady makes the authenticated setup run once per activity instance. Intent extras pick
 * the first home route.
 */
package com.obvovo

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.AuthGateDestination
import com.obvovo.net.AuthGatePolicy
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.protection.ProtectionPrefs
import com.obvovo.ui.FirstExperienceActivity
import com.obvovo.ui.FirstExperiencePrefs
import com.obvovo.ui.LoginActivity
import com.obvovo.ui.OnboardingActivity
import com.obvovo.ui.setHomeContent
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Set on the first setupAuthenticatedApp call, so the auth collector and onResume can both
     * call it without starting its coroutines twice.
     */
    private var appContentReady = false
    /**
     * While set, non-forced gate launches are skipped; reaching MAIN clears it so a later logout
     * can launch the login gate again.
     */
    private var gateLaunched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logLifecycle("onCreate")
        AuthStore.initialize(applicationContext)
        if (
            !FirstExperiencePrefs.hasSeen(applicationContext) &&
            (AuthStore.isLoggedIn() || AuthStore.boundUserId(applicationContext) != null)
        ) {
            // Users who are logged in or have a bound local user id skip the
            // first-run screen.
            FirstExperiencePrefs.markSeen(applicationContext)
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                AuthStore.state(applicationContext).collect { state ->
                    routeAuth(state.status)
                }
            }
        }
        // Routes the current value right away instead of waiting for the collector; when the
        // collector later replays the same status, the two flags absorb the duplicate.
        routeAuth(AuthStore.state(applicationContext).value.status)
    }

    private fun routeAuth(status: AuthStore.AuthStatus) {
        when (AuthGatePolicy.destination(status, FirstExperiencePrefs.hasSeen(applicationContext))) {
            // Nothing is launched here; a later status from the collector decides the screen.
            AuthGateDestination.CHECKING_AUTH -> Unit
            AuthGateDestination.FIRST_EXPERIENCE -> launchFirstExperience()
            AuthGateDestination.LOGIN -> launchLoginGate()
            AuthGateDestination.MAIN -> {
                gateLaunched = false
                FirstExperiencePrefs.markSeen(applicationContext)
                AuthStore.userId()?.let { AuthStore.bindLocalData(applicationContext, it) }
                setupAuthenticatedApp()
            }
        }
    }

    private fun launchFirstExperience(force: Boolean = false) {
        // force bypasses the gateLaunched guard for onNewIntent, and CLEAR_TOP with SINGLE_TOP
        // reuses a gate already in the task instead of stacking another.
        if ((force || !gateLaunched) && !isFinishing) {
            gateLaunched = true
            startActivity(
                Intent(this, FirstExperienceActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    private fun launchLoginGate(force: Boolean = false) {
        // Same guard as launchFirstExperience; the extra marks this login as the required gate.
        if ((force || !gateLaunched) && !isFinishing) {
            gateLaunched = true
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("mandatory_auth_gate", true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }

    private fun setupAuthenticatedApp() {
        if (appContentReady) return
        appContentReady = true

        lifecycleScope.launch {
            AuthStore.forceRefreshMembership(applicationContext, "COLD_START")
            AuthStore.token()?.let { MyTimeApi.deviceHeartbeat(it) }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // Runs every 300,000 ms while resumed; pausing cancels the loop, and each resume
                // restarts it with a full delay.
                while (isActive) {
                    delay(5 * 60_000L)
                    AuthStore.refreshIfStale(applicationContext, source = "FOREGROUND_TIMER")
                }
            }
        }

        // 恢复旧用户：本地已有受保护 App 或额度时，自动完成引导。
        val restoreOldUser = runCatching {
            // Any failure reading the store counts as not an old user; a null wallet counts as 0
            // seconds, so no packages and no wallet gives false.
            val store = ProductionWalletStoreProvider.get(applicationContext)
            store.loadProtectedPackages().isNotEmpty() ||
                (store.loadWallet()?.availableSeconds ?: 0L) > 0L
        }.getOrDefault(false)
        if (restoreOldUser) ProtectionPrefs.setOnboardingDone(this, true)

        // Onboarding opens on top, and home content is still set beneath it.
        if (!ProtectionPrefs.onboardingDone(this)) {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }

        setHomeContent(this, route = initialRoute(intent))
    }

    override fun onResume() {
        super.onResume()
        logLifecycle("onResume")
        // A logged-out user gets the login gate here even before the first-run screen, unless a
        // gate was already launched and gateLaunched blocks it.
        if (AuthStore.isLoggedIn()) {
            setupAuthenticatedApp()
            lifecycleScope.launch { AuthStore.refreshIfStale(applicationContext, source = "RESUME") }
        } else {
            launchLoginGate()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stored so later initialRoute(intent) and logging read the new intent.
        setIntent(intent)
        logLifecycle("onNewIntent")
        if (AuthStore.isLoggedIn()) {
            setHomeContent(this, route = initialRoute(intent))
        } else if (FirstExperiencePrefs.hasSeen(applicationContext)) {
            launchLoginGate(force = true)
        } else {
            launchFirstExperience(force = true)
        }
    }

    /**
     * An explicit route extra wins; otherwise open_earn=true gives "earn", and an intent with
     * neither extra gives "home".
     */
    private fun initialRoute(intent: Intent?): String =
        intent?.getStringExtra(EXTRA_ROUTE)
            ?: if (intent?.getBooleanExtra(EXTRA_OPEN_EARN, false) == true) "earn" else "home"

    private fun logLifecycle(event: String) {
        Log.d(
            "MYTIME_LIFECYCLE",
            "MainActivity $event " +
                "taskId=$taskId " +
                "isTaskRoot=$isTaskRoot " +
                "flags=0x${Integer.toHexString(intent?.flags ?: 0)} " +
                "route=${initialRoute(intent)}"
        )
    }

    companion object {
        const val EXTRA_ROUTE = "route"
        const val EXTRA_OPEN_EARN = "open_earn"
    }
}
