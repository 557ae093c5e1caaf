package com.obvovo.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obvovo.MainActivity
import com.obvovo.net.AuthStore
import com.obvovo.net.StandInTest
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.robolectric.Robolectric

class ThemePickerTest : StandInTest() {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun pickingAThemeSavesItAndAppliesItAtOnce() {
        AuthStore.clear(context)
        signUp()
        Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_ROUTE, "theme"),
        ).setup()

        compose.onNodeWithText("森林绿").performScrollTo().performClick()

        assertEquals(ThemeId.FOREST_GREEN, ThemeRepository.load(context))
        assertEquals(ThemeId.FOREST_GREEN, MyTimeColors.themeId)
        MyTimeColors.setTheme(ThemeCatalog.default)
    }
}
