package com.obvovo

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.net.StandInTest
import com.obvovo.ui.FirstExperienceActivity
import com.obvovo.ui.FirstExperiencePrefs
import com.obvovo.ui.LoginActivity
import com.obvovo.ui.RegisterActivity
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppStartTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun loggedOut() {
        // AuthStore's snapshot outlives a test in the same sandbox; the stores start empty.
        AuthStore.clear(context)
    }

    @Test
    fun freshStartShowsTheFirstRunScreenAndItsButtonOpensTheLoginGate() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val first = Robolectric.buildActivity(FirstExperienceActivity::class.java, next(main, FirstExperienceActivity::class.java)).setup().get()

        compose.onNodeWithText("开始使用").performScrollTo().performClick()

        val gate = next(first, LoginActivity::class.java)
        // The first-run button must mark the screen as seen, open login as a mandatory gate and
        // finish itself.
        assertTrue(gate.getBooleanExtra(LoginActivity.EXTRA_MANDATORY_GATE, false))
        assertTrue(FirstExperiencePrefs.hasSeen(context))
        assertTrue(first.isFinishing)
    }

    @Test
    fun registeringOnTheStandInShowsTheTrialNoticeThenLandsOnHomeWithTheFiveTabs() {
        // This changes shared server state, so the finally block resets it to 0 and later
        // registrations get no trial.
        server.grantTrialOnRegister(7)
        try {
            val login = Robolectric.buildActivity(LoginActivity::class.java, gateIntent()).setup().get()
            compose.onNodeWithText("注册").performScrollTo().performClick()
            val register = Robolectric.buildActivity(RegisterActivity::class.java, next(login, RegisterActivity::class.java)).setup().get()

            // Fields are found by their exact label text, so changing a label breaks these
            // lookups.
            compose.onNodeWithText("账号（3-24 位字母/数字/下划线）").performTextInput(newName())
            compose.onNodeWithText("密码（至少 8 位）").performTextInput("secret123")
            compose.onNodeWithText("确认密码").performTextInput("secret123")
            compose.onNodeWithText("创建账号").performScrollTo().performClick()

            // The trial notice holds the way home until it is acknowledged.
            compose.waitUntil(10_000) { has("已开通 7 日试用") }
            assertTrue(AuthStore.isLoggedIn())
            // While the trial notice is up, no activity has been started yet.
            assertNull(shadowOf(register).peekNextStartedActivity())
            compose.onNodeWithText("我知道了").performClick()

            Robolectric.buildActivity(MainActivity::class.java, next(register, MainActivity::class.java)).setup()
            listOf("首页", "赚时间", "限制", "钱包", "状态").forEach { tab(it).assertIsDisplayed() }
            tab("首页").assertIsSelected()
            compose.onNodeWithText("今天").assertIsDisplayed()
            // A successful registration must bind local data to the new user.
            assertEquals(AuthStore.userId(), AuthStore.boundUserId(context))
        } finally {
            server.grantTrialOnRegister(0)
        }
    }

    @Test
    fun aLoggedInStartPicksTheTabFromTheRouteAlsoOnANewIntentAndBackPopsSubPages() {
        signUp()
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "earn"),
        ).setup()
        // The route extra picks the tab at start, and newIntent must switch it again on the
        // running activity.
        tab("赚时间").assertIsSelected()

        controller.newIntent(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "home"))
        tab("首页").assertIsSelected()

        compose.onNodeWithText("我的").performScrollTo().performClick()
        compose.onNodeWithText("‹ 返回").assertIsDisplayed()
        // Back from a sub page returns to the home content without finishing the activity.
        controller.get().onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("今天").assertIsDisplayed()
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun aWrongPasswordStaysOnTheLoginScreenWithTheClientsMessage() {
        val name = newName()
        // The account is created directly through the API so that only the wrong password can
        // cause the failure.
        runBlocking { MyTimeApi.register(name, "secret123") }
        val login = Robolectric.buildActivity(LoginActivity::class.java, gateIntent()).setup().get()

        logIn(name, "wrong-pass")

        compose.waitUntil(10_000) { has("账号或密码不正确") }
        assertFalse(AuthStore.isLoggedIn())
        assertFalse(login.isFinishing)
    }

    @Test
    fun loginOnADeviceBoundToAnotherAccountIsBlockedUnlessThatAccountIsGone() {
        val other = signUp()
        AuthStore.clear(context)
        // Binding local data to the other, still existing account makes the device refuse the new
        // login.
        AuthStore.bindLocalData(context, other.userId)
        val name = newName()
        runBlocking { MyTimeApi.register(name, "secret123") }
        val login = Robolectric.buildActivity(LoginActivity::class.java, gateIntent()).setup().get()

        logIn(name, "secret123")
        compose.waitUntil(10_000) { has("此设备上的旧账号仍存在，不能直接切换账号") }
        assertFalse(AuthStore.isLoggedIn())

        // An old account the server no longer knows may hand its local data over.
        AuthStore.rebindLocalData(context, "gone-" + UUID.randomUUID())
        compose.onNodeWithText("登录").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("确认本机状态迁移") }
        compose.onNodeWithText("继续迁移").performClick()

        next(login, MainActivity::class.java)
        assertEquals(AuthStore.userId(), AuthStore.boundUserId(context))
    }

    private fun gateIntent() =
        Intent(context, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_MANDATORY_GATE, true)

    private fun newName() = "u" + UUID.randomUUID().toString().take(8)

    private fun logIn(name: String, password: String) {
        compose.onNodeWithText("账号").performTextInput(name)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performScrollTo().performClick()
    }

    /**
     * Matching on selectable as well keeps tab labels apart from the same text elsewhere on the
     * page.
     */
    private fun tab(label: String): SemanticsNodeInteraction = compose.onNode(hasText(label) and isSelectable())

    /**
     * Returns a boolean instead of asserting, so it can be polled inside waitUntil.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** The activity [from] started, which must be [expected]. */
    private fun next(from: Activity, expected: Class<*>): Intent {
        // Waits up to 10 seconds. nextStartedActivity consumes the intent, so a later call sees
        // the following start.
        compose.waitUntil(10_000) { shadowOf(from).peekNextStartedActivity() != null }
        return shadowOf(from).nextStartedActivity.also { assertEquals(expected.name, it.component?.className) }
    }
}
