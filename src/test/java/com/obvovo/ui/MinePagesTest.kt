package com.obvovo.ui

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvovo.MainActivity
import com.obvovo.net.AuthStore
import com.obvovo.net.StandInTest
import com.obvovo.profile.UserProfileStore
import org.junit.Assert.assertEquals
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
        MyTimeColors.setTheme(ThemeCatalog.default)
    }
}
