/*
 * Tests protection flows against one wallet store that other test classes in the sandbox also use,
 * so each test starts and ends with no protected apps. It covers the apps tab, where a free
 * account protects only one of two chosen apps, and the foreground service type of
 * NightVpnSpikeService. It also covers onboarding, which will not pass step 1 without an app, the
 * accessibility disclosure dialog, and the health tab reading the accessibility service state.
 * launcherApp registers packages with a launcher activity so the app list has entries.
 */
package com.obvovo.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvovo.AppSelectorActivity
import com.obvovo.MainActivity
import com.obvovo.NightVpnSpikeService
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.AuthStore
import com.obvovo.net.StandInTest
import com.obvovo.protection.ProtectionPrefs
import com.obvovo.service.BlockService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ProtectionJobsTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so each use asks the provider again instead of holding an instance.
     */
    private val store get() = ProductionWalletStoreProvider.get(context)

    @Before
    fun freeUserWithNoApps() {
        AuthStore.clear(context)
        signUp()
        store.saveProtectedPackages(emptySet())
    }

    // Other classes in this sandbox share the store; a protected app left behind changes their home tab.
    @After
    fun noAppsLeft() = store.saveProtectedPackages(emptySet())

    @Test
    fun aFreeAccountProtectsOneOfTwoChosenAppsAndRemovingOneFreesTheOther() {
        ProtectionPrefs.setOnboardingDone(context, true)
        listOf("com.example.alpha" to "Alpha", "com.example.beta" to "Beta").forEach { (pkg, label) -> launcherApp(pkg, label) }
        Robolectric.buildActivity(MainActivity::class.java, route("apps")).setup()

        compose.onNodeWithText("Alpha").assertIsDisplayed()
        // Index 0 is the first of the two 添加 buttons. After it is pressed one 添加 remains, so the
        // next step can use onNodeWithText, which needs exactly one match.
        compose.onAllNodesWithText("添加")[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { has("保护中 · 打开时消耗可用时间") }
        compose.onNodeWithText("添加").performScrollTo().performClick()
        // Both packages are saved, but on a free account the second is shown as suspended with the
        // VIP hint rather than protected.
        compose.waitUntil(5_000) { has("升级 VIP 可保护") }
        assertEquals(setOf("com.example.alpha", "com.example.beta"), store.loadProtectedPackages())

        compose.onNodeWithText("保护中 · 打开时消耗可用时间").assertIsDisplayed()
        compose.onNodeWithText("正在保护 · 1 个").assertIsDisplayed()

        // Removing the first protected entry lets beta, the suspended one, take the free slot. The
        // VIP hint goes away and only beta stays saved.
        compose.onAllNodesWithText("移除")[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { !has("升级 VIP 可保护") }
        assertEquals(setOf("com.example.beta"), store.loadProtectedPackages())
    }

    @Test
    fun theNetworkOffVpnServiceDeclaresTheForegroundTypeAndroid14Asks() {
        val service = context.packageManager.getServiceInfo(ComponentName(context, NightVpnSpikeService::class.java), 0)
        // The type is read from the service's manifest entry through the package manager, so this
        // checks the declaration, not a running service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED, service.foregroundServiceType)
    }

    @Test
    fun onboardingWantsAnAppBeforeTheDailyLimit() {
        ProtectionPrefs.setOnboardingDone(context, false)
        ProtectionPrefs.setOnboardingStep(context, 0)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

        compose.onNodeWithText("开始设置").performScrollTo().performClick()
        compose.onNodeWithText("继续").performScrollTo().performClick()
        // Continuing with no app shows the error and leaves the saved step at 1.
        compose.onNodeWithText("至少选择 1 个 App").assertIsDisplayed()
        assertEquals(1, ProtectionPrefs.onboardingStep(context))

        compose.onNodeWithText("选择 App").performScrollTo().performClick()
        // Robolectric records the start instead of opening AppSelectorActivity. The test therefore
        // writes the chosen app to the store itself, and the page must notice that change.
        assertEquals(AppSelectorActivity::class.java.name, shadowOf(onboarding).nextStartedActivity.component?.className)
        store.saveProtectedPackages(setOf("com.example.alpha"))
        compose.waitUntil(5_000) { has("已选择 1 个 App") }
        compose.onNodeWithText("继续").performScrollTo().performClick()
        compose.waitUntil(5_000) { ProtectionPrefs.onboardingStep(context) == 2 }
    }

    @Test
    fun acceptingTheDisclosureIsSavedAndOpensAccessibilitySettings() {
        ProtectionPrefs.setOnboardingStep(context, 3)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        compose.onNodeWithText("去开启保护").performScrollTo().performClick()

        // The disclosure is a platform AlertDialog, not Compose, so it is reached through
        // ShadowAlertDialog and its button is clicked directly.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(0L, ProtectionPrefs.accessibilityDisclosureAcceptedAt(context))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the main looper so the click's work, saving the time and starting the settings
        // activity, finishes before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()

        assertTrue(ProtectionPrefs.accessibilityDisclosureAcceptedAt(context) > 0L)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(onboarding).nextStartedActivity.action)
    }

    @Test
    fun theHealthTabShowsTheServiceOffThenOnAndLeadsToTheSetupPage() {
        ProtectionPrefs.setOnboardingDone(context, true)
        Robolectric.buildActivity(MainActivity::class.java, route("health")).setup()
        compose.onNodeWithText("未开启").assertIsDisplayed()

        // Listing BlockService's flattened component in this secure setting is how the system
        // marks an accessibility service enabled.
        Settings.Secure.putString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(context, BlockService::class.java).flattenToString(),
        )
        // Leaving the tab and coming back reads the status again, as a resume does.
        compose.onNodeWithText("限制").performClick()
        compose.onNodeWithText("状态").performClick()
        compose.onNodeWithText("无障碍服务已在系统设置中开启。").assertIsDisplayed()
        assertEquals(0, compose.onAllNodesWithText("未开启").fetchSemanticsNodes().size)

        compose.onNodeWithText("保护设置").performScrollTo().performClick()
        compose.onNodeWithText("① 无障碍保护 · 必须开启").assertIsDisplayed()
        compose.onNodeWithText("已开启").performScrollTo().assertIsDisplayed()
    }

    private fun route(route: String) = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route)

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun launcherApp(pkg: String, label: String) {
        // nonLocalizedLabel gives the label directly, with no resources to load.
        val app = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = app })
        val main = ComponentName(pkg, "$pkg.Main")
        // Each package gets an activity answering ACTION_MAIN with CATEGORY_LAUNCHER; without it,
        // a launcher-activity query would not return the package.
        shadowOf(context.packageManager).addActivityIfNotPresent(main)
        shadowOf(context.packageManager).addIntentFilterForActivity(
            main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }
}
