/*
 * Drives the mine and profile pages of MainActivity, opened through EXTRA_ROUTE, in Compose UI
 * tests; each test clears AuthStore and signs up again. It checks that the theme picker saves to
 * ThemeRepository and MyTimeColors, and that a nickname set and then cleared reaches the server
 * and shows on the mine page. It also checks that preset, default and photo avatars are kept in
 * UserProfileStore, and that a free account with two protected apps is told one is suspended.
 */
package com.obvovo.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.obvovo.MainActivity
import com.obvovo.data.ProductionWalletStoreProvider
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import com.obvovo.net.StandInTest
import com.obvovo.profile.AvatarKind
import com.obvovo.profile.UserProfileStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric

class MinePagesTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun theMinePageShowsTheNicknameAndLeadsToTheThemePickerWhichSavesTheChoice() {
        AuthStore.clear(context)
        signUp()
        UserProfileStore.saveNickname(context, "小满")
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "mine"),
        ).setup()

        compose.onNodeWithText("小满").assertIsDisplayed()
        compose.onNodeWithText("外观与主题").performScrollTo().performClick()
        compose.onNodeWithText("森林绿").performScrollTo().performClick()

        assertEquals(ThemeId.FOREST_GREEN, ThemeRepository.load(context))
        assertEquals(ThemeId.FOREST_GREEN, MyTimeColors.themeId)
        // MyTimeColors is an object shared by every test in this JVM, so the theme is put back to
        // the default to keep later tests from opening in forest green.
        MyTimeColors.setTheme(ThemeCatalog.default)
    }

    @Test
    fun theNicknameSetAndClearedOnTheProfilePageReachesTheServerAndTheMinePage() {
        AuthStore.clear(context)
        val user = signUp()
        val main = open("mine")
        // With no nickname, the mine page shows the username, and tapping it leads to the profile
        // page.
        compose.onNodeWithText(user.username).performClick()

        compose.onNodeWithText("未设置").performScrollTo().performClick()
        compose.onNodeWithText("昵称（最多 24 个字符）").performTextInput("阿泽")
        compose.onNodeWithText("保存").performClick()
        // The save button goes away once the dialog closes, and only then is the server read.
        compose.waitUntil(10_000) { !has("保存") }
        assertEquals("阿泽", runBlocking { MyTimeApi.profile(user.token).ok().nickname })
        main.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText("阿泽").assertIsDisplayed()

        compose.onNodeWithText("阿泽").performClick()
        // On the profile page the nickname now appears on two nodes; the second is the row that
        // opens the editor with the clear button.
        compose.onAllNodes(hasText("阿泽"))[1].performScrollTo().performClick()
        compose.onNodeWithText("清除昵称").performClick()
        compose.waitUntil(10_000) { !has("清除昵称") }
        // Clearing leaves the server with no nickname at all, not an empty one.
        assertNull(runBlocking { MyTimeApi.profile(user.token).ok().nickname })
        main.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(user.username).assertIsDisplayed()
        assertNull(UserProfileStore.nickname(context))
    }

    @Test
    fun aPresetAvatarPickedOnTheProfilePageIsKeptAndTheDefaultRestoresIt() {
        AuthStore.clear(context)
        signUp()
        open("profile")

        compose.onNodeWithText("头像").performScrollTo().performClick()
        compose.onNodeWithText("苔绿").performScrollTo().performClick()
        assertEquals(AvatarKind.PRESET, UserProfileStore.avatarKind(context))
        // The 苔绿 preset is saved under the id "forest".
        assertEquals("forest", UserProfileStore.presetId(context))

        compose.onNodeWithText("头像").performScrollTo().performClick()
        compose.onNodeWithText("使用默认").performScrollTo().performClick()
        assertEquals(AvatarKind.DEFAULT, UserProfileStore.avatarKind(context))
    }

    @Test
    fun theMinePageProtectionCardTellsAFreeUserWhichAppsAreSuspendedAndLeadsToTheList() {
        AuthStore.clear(context)
        signUp()
        ProductionWalletStoreProvider.get(context).saveProtectedPackages(setOf("com.example.a", "com.example.b"))
        open("mine")

        // Of the two saved apps a free account protects one, so the card names one suspended app
        // and the list below counts one protected.
        compose.waitUntil(10_000) { has("1 个 App 已暂停保护 · 升级 VIP 可保护") }
        compose.onNodeWithText("管理保护 App").performScrollTo().performClick()
        compose.onNodeWithText("正在保护 · 1 个").assertIsDisplayed()
    }

    /**
     * NATIVE graphics make Bitmap.compress write a real JPEG, which the avatar code can then
     * decode from the picked file.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoFromThePickerBecomesTheAvatar() {
        AuthStore.clear(context)
        signUp()
        val photo = File(context.cacheDir, "pick.jpg")
        photo.outputStream().use { Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val main = open("profile")

        compose.onNodeWithText("头像").performScrollTo().performClick()
        compose.onNodeWithText("从相册选择").performScrollTo().performClick()
        // Robolectric records the picker launch instead of starting it. receiveResult then hands
        // back the file uri, with RESULT_OK, as the picked photo.
        val request = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        compose.waitUntil(10_000) { UserProfileStore.avatarKind(context) == AvatarKind.PHOTO }
    }

    private fun open(route: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, route),
    ).setup().get()

    /**
     * Counts matches rather than asserting, so it can be polled by waitUntil and negated while a
     * node is absent.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
