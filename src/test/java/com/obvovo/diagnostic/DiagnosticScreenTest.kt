/*
 * Writes two accessibility journal records, waits for them, then opens the diagnostic activity and
 * checks through Compose that the page shows the connection status and both journal lines.
 * Pressing the clear button must empty the journal and turn the status back to no.
 */
package com.obvovo.diagnostic

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class DiagnosticScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun diagnosticsScreenListsJournalLinesAndClearsThem() {
        // Clearing first keeps journal lines from earlier tests off the page.
        AccessibilityDiagnostics.clear(context)
        AccessibilityDiagnostics.record(context, "SERVICE_CONNECTED", "com.obvovo")
        AccessibilityDiagnostics.record(context, "BLOCK_REQUIRED", "app.video")
        // The journal is written on its own thread.
        val deadline = System.currentTimeMillis() + 2_000L
        // Waits up to 2 s for the later record's line. On timeout the loop simply ends, and the
        // screen assertions below then fail.
        while (" BLOCK_REQUIRED " !in AccessibilityDiagnostics.snapshot(context).lines.joinToString("\n") &&
            System.currentTimeMillis() < deadline) Thread.sleep(20)

        ActivityScenario.launch(AccessibilityDiagnosticActivity::class.java).use {
            compose.onNodeWithText("兼容性诊断").assertExists()
            // "是" here follows from the SERVICE_CONNECTED record written above.
            compose.onNodeWithText("Service Connected：是").assertExists()
            // The journal list is the last text on the page.
            compose.onAllNodesWithText("SERVICE_CONNECTED package=com.obvovo", substring = true).onLast().assertExists()
            compose.onAllNodesWithText("BLOCK_REQUIRED package=app.video", substring = true).onLast().assertExists()

            // The clear button may lie below the visible part of the page, so it is scrolled into
            // view before the click.
            compose.onNodeWithText("清空诊断信息").performScrollTo().performClick()
            // The journal is read straight after the click with no polling, so clearing is visible
            // at once, unlike recording.
            assertTrue(AccessibilityDiagnostics.snapshot(context).lines.isEmpty())
            compose.onNodeWithText("Service Connected：否").assertExists()
        }
    }
}
