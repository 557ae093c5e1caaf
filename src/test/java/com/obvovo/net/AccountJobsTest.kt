package com.obvovo.net

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountJobsTest : StandInTest() {

    @Test
    fun registerThenLogIn() = runBlocking<Unit> {
        // The sign-up account's password is secret123, which later steps reuse.
        val account = signUp()
        assertTrue(AuthStore.state(context).value.loggedIn)

        val login = MyTimeApi.login(account.username, "secret123").ok()
        assertEquals(account.userId, login.userId)
        assertEquals("FREE", login.membership?.effectiveType)

        // Registering the same username a second time is refused with the already-registered
        // message.
        val again = MyTimeApi.register(account.username, "secret123").err()
        assertEquals("该账号已被注册", ApiErrorCopy.text(again))
    }

    @Test
    fun wrongPasswordIsRefusedWithTheLoginMessage() = runBlocking<Unit> {
        val account = signUp()
        val r = MyTimeApi.login(account.username, "wrong-pass").err()
        assertEquals(MyTimeApi.ApiError.AUTH_FAILED, r.error)
        // authText gives the login-specific wording for AUTH_FAILED.
        assertEquals("账号或密码不正确", ApiErrorCopy.authText(r))
    }

    @Test
    fun logOutClearsTheLoginAndRevokesTheToken() = runBlocking<Unit> {
        val account = signUp()
        AuthStore.logout(context)

        assertEquals(AuthStore.AuthStatus.LOGGED_OUT, AuthStore.state(context).value.status)
        assertNull(AuthStore.token())
        // After logout the server refuses the old token, so logout revokes it as well as clearing
        // the local login.
        assertEquals(MyTimeApi.ApiError.AUTH_FAILED, MyTimeApi.profile(account.token).err().error)

        // A token the caller still holds after the login is cleared is the one signed out.
        val other = signUp()
        // This drops only the local login. The explicit logout call with the held token then
        // revokes it on the server.
        AuthStore.clear(context)
        assertEquals(true, MyTimeApi.logout(other.token).ok())
        assertEquals(MyTimeApi.ApiError.AUTH_FAILED, MyTimeApi.profile(other.token).err().error)
    }

    @Test
    fun profileNicknameSetAndCleared() = runBlocking<Unit> {
        val account = signUp()
        assertEquals(account.username, MyTimeApi.profile(account.token).ok().username)

        // The nickname comes back trimmed of its surrounding spaces. Sending null clears it.
        assertEquals("小明", MyTimeApi.updateNickname(account.token, " 小明 ").ok().nickname)
        assertEquals("小明", MyTimeApi.profile(account.token).ok().nickname)
        assertNull(MyTimeApi.updateNickname(account.token, null).ok().nickname)
    }

    @Test
    fun emailBindWithTheMailedCode() = runBlocking<Unit> {
        val account = signUp()
        assertTrue(MyTimeApi.emailConfigured().ok())
        assertTrue(MyTimeApi.emailSendCode(account.token, "ming@example.com").ok())
        val code = server.mailedCode("ming@example.com")

        // The wrong code is whichever of the two fixed codes differs from the one mailed, so it
        // can never match by chance.
        val wrong = MyTimeApi.emailConfirm(account.token, "ming@example.com", if (code == "123456") "654321" else "123456")
        assertEquals("验证码错误或已过期", ApiErrorCopy.text(wrong.err()))
        val profile = MyTimeApi.emailConfirm(account.token, "ming@example.com", code).ok()
        assertTrue(profile.emailBound)
        // The mask keeps the first two characters of the local part: "ming" becomes "mi***".
        assertEquals("mi***@example.com", profile.maskedEmail)
    }

    @Test
    fun forgotPasswordCodeResetThenLogIn() = runBlocking<Unit> {
        val account = signUp()
        // Before any email is bound, the lookup reports the account as not bound.
        assertFalse(MyTimeApi.forgotPasswordLookup(account.username).ok().bound)
        MyTimeApi.requestEmailBindCode(account.token, "reset@example.com").ok()
        MyTimeApi.confirmEmailBind(account.token, "reset@example.com", server.mailedCode("reset@example.com")).ok()

        val lookup = MyTimeApi.forgotPasswordLookup(account.username).ok()
        assertTrue(lookup.bound && lookup.emailConfigured)
        assertEquals("re***@example.com", MyTimeApi.sendPasswordResetCode(account.username).ok().maskedEmail)
        MyTimeApi.resetPassword(account.username, server.mailedCode("reset@example.com"), "brandnew1").ok()

        // The reset invalidates the existing token. Afterwards only the new password logs in.
        assertEquals(MyTimeApi.ApiError.AUTH_FAILED, MyTimeApi.profile(account.token).err().error)
        MyTimeApi.login(account.username, "brandnew1").ok()
        assertEquals(MyTimeApi.ApiError.AUTH_FAILED, MyTimeApi.login(account.username, "secret123").err().error)
    }

    @Test
    fun changePasswordRefusesAWrongCurrentOne() = runBlocking<Unit> {
        val account = signUp()
        val wrong = MyTimeApi.changePassword(account.token, "not-mine-1", "another12").err()
        assertEquals("当前密码不正确", ApiErrorCopy.text(wrong))
        // A refused current password is a user error: the login stays.
        assertTrue(AuthStore.isLoggedIn())

        // With the right current password the change succeeds, and the same token still works
        // afterwards.
        assertTrue(MyTimeApi.changePassword(account.token, "secret123", "another12").ok())
        MyTimeApi.profile(account.token).ok()
        MyTimeApi.login(account.username, "another12").ok()
    }

    @Test
    fun heartbeatRecordsThisDevice() = runBlocking<Unit> {
        val account = signUp()
        assertTrue(server.devices(account.username).isEmpty())
        assertTrue(MyTimeApi.deviceHeartbeat(account.token).ok())
        // The heartbeat registers the id that AuthStore holds for this device.
        assertEquals(AuthStore.deviceId(context), server.devices(account.username).single()["deviceId"])
    }

    @Test
    fun accountStatusTellsAnExistingAccountFromAMissingOne() = runBlocking<Unit> {
        val account = signUp()
        assertEquals(MyTimeApi.AccountStatus.ACCOUNT_EXISTS, MyTimeApi.accountStatus(account.userId).ok())
        // An unknown id comes back as a successful ACCOUNT_NOT_FOUND status, not as an error.
        assertEquals(MyTimeApi.AccountStatus.ACCOUNT_NOT_FOUND, MyTimeApi.accountStatus("gone&id=1").ok())
    }
}
