package com.obvovo.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.obvovo.MainActivity
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.net.StandInTest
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

class AccountPagesTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun loggedOut() = AuthStore.clear(context)

    @Test
    fun forgotPasswordWithTheMailedCodeThenTheNewPasswordLogsIn() {
        val user = signUp()
        val email = "${user.username}@mail.test"
        // A reset needs a bound email, so the bind is done through the API before the reset screen
        // opens.
        runBlocking {
            MyTimeApi.requestEmailBindCode(user.token, email).ok()
            MyTimeApi.confirmEmailBind(user.token, email, server.mailedCode(email)!!).ok()
        }
        Robolectric.buildActivity(ForgotPasswordActivity::class.java).setup()

        compose.onNodeWithText("账号").performTextInput(user.username)
        compose.onNodeWithText("下一步").performClick()
        compose.waitUntil(10_000) { has("验证并设置新密码") }
        // The code is read again, after 下一步 has asked for the reset.
        compose.onNodeWithText("6 位验证码").performTextInput(server.mailedCode(email)!!)
        compose.onNodeWithText("新密码（至少 8 位）").performTextInput("newpass99")
        compose.onNodeWithText("确认新密码").performTextInput("newpass99")
        compose.onNodeWithText("重设密码").performScrollTo().performClick()

        compose.waitUntil(10_000) { has("密码已重设") }
        // A reset does not log the user in.
        assertFalse(AuthStore.isLoggedIn())
        runBlocking {
            // secret123 is the password signUp registered; after the reset it must fail and the
            // new one must work.
            assertTrue(MyTimeApi.login(user.username, "secret123") is MyTimeApi.Result.Err)
            MyTimeApi.login(user.username, "newpass99").ok()
        }
    }

    @Test
    fun anEmailBoundOnTheSecurityPageShowsMaskedThereAndOnTheAccountPageUntilLogOut() {
        val user = signUp()
        val email = "${user.username}@mail.test"
        val security = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "security"),
        ).setup()

        compose.waitUntil(10_000) { has("绑定") }
        compose.onNodeWithText("绑定").performScrollTo().performClick()
        compose.onNodeWithText("邮箱地址").performTextInput(email)
        compose.onNodeWithText("发送验证码").performScrollTo().performClick()
        compose.waitUntil(10_000) { has("确认绑定") }
        compose.onNodeWithText("6 位验证码").performTextInput(server.mailedCode(email)!!)
        compose.onNodeWithText("确认绑定").performScrollTo().performClick()

        compose.waitUntil(10_000) { has("邮箱绑定成功") }
        // The page masks all but the first two characters of the local part and keeps the domain.
        val masked = email.take(2) + "***@mail.test"
        assertTrue(has(masked))
        assertTrue(runBlocking { MyTimeApi.profile(user.token).ok().emailBound })

        // The security page is destroyed before the account page opens, so the account page must
        // show the masked address on its own.
        security.pause().stop().destroy()
        open("account")
        compose.waitUntil(10_000) { has(masked) }
        compose.onNodeWithText(t("退出", "Log out")).performScrollTo().performClick()
        // The test waits for the status to change before checking that the stored email is gone
        // too.
        compose.waitUntil(10_000) { AuthStore.state(context).value.status == AuthStore.AuthStatus.LOGGED_OUT }
        assertNull(AuthStore.state(context).value.email)
    }

    @Test
    fun changingThePasswordNeedsTheRightCurrentOne() {
        val user = signUp()
        open("security")
        compose.onNodeWithText("修改").performScrollTo().performClick()

        // Text replacement lets the second call overwrite what the first one typed.
        fun submit(current: String) {
            compose.onNodeWithText("当前密码").performTextReplacement(current)
            compose.onNodeWithText("新密码（至少 8 位）").performTextReplacement("changed99")
            compose.onNodeWithText("确认新密码").performTextReplacement("changed99")
            compose.onNodeWithText("保存新密码").performScrollTo().performClick()
        }
        // A wrong current password is refused with a message; the same form then accepts
        // secret123.
        submit("wrong-pass")
        compose.waitUntil(10_000) { has("当前密码不正确") }
        submit("secret123")
        compose.waitUntil(10_000) { has("密码已更新") }
        runBlocking { MyTimeApi.login(user.username, "changed99").ok() }
    }

    @Test
    fun loggingOutSignsOutOnTheServerClearsTheLocalLoginAndShowsTheLoginGate() {
        val user = signUp()
        val main = open("security")
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        compose.onNodeWithText("确认退出").performScrollTo().performClick()

        compose.waitUntil(10_000) { !AuthStore.isLoggedIn() }
        // The old token no longer works on the server, so logging out ended the session there too.
        assertTrue(runBlocking { MyTimeApi.profile(user.token) } is MyTimeApi.Result.Err)
        assertEquals(AuthStore.AuthStatus.LOGGED_OUT, AuthStore.state(context).value.status)
        // A 401 on the start-up membership refresh may clear the login on an IO thread first; the
        // gate then opens from a message on the main looper.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // generateSequence drains every intent started so far until it returns null, since the
            // login gate need not be the first one.
            generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name }
        }
    }

    @Test
    fun theAccountPageFromSettingsLogsOutBackToTheLoginGate() {
        signUp()
        val main = open("settings")
        compose.onNodeWithText("账号").performScrollTo().performClick()
        // Before logging out, the account page states that the user is signed in.
        compose.onNodeWithText(t("当前已登录（JWT 已安全保存在本机）。", "Signed in. Your session is stored securely on this device.")).assertIsDisplayed()

        compose.onNodeWithText(t("退出", "Log out")).performScrollTo().performClick()

        // Once logged out, the login and register labels must both be present.
        compose.waitUntil(10_000) { has("登录") && has("注册") }
        assertFalse(AuthStore.isLoggedIn())
        // Idling the main looper runs any queued message that starts the login gate before the
        // started intents are drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name })
    }

    /**
     * Returns the activity rather than its controller, and nothing in this class destroys it.
     */
    private fun open(route: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route),
    ).setup().get()

    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
