/*
 * Drives ReadingActivity with Compose and Robolectric. A 1500-line text book is written to the
 * cache dir and chosen by answering the ACTION_OPEN_DOCUMENT request through the shadow activity;
 * it is then read, bookmarked, left and reopened. The reading position is taken as the scroll
 * fraction of the scrollable text node and compared with the offset saved in ReadingLibraryStore.
 * The second test checks which readings become activity facts in student mode.
 */
package com.obvovo.reading

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.obvovo.activity.ActivityActorType
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityType
import com.obvovo.student.StudentOwnershipStoreProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ReadingTest {
    // Effects resume on the test thread: with the default unconfined dispatcher, the text loaded on an IO
    // thread recomposed there while the test read the semantics tree on the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createAndroidComposeRule<ReadingActivity>(StandardTestDispatcher())

    private fun writeBook(): Uri {
        val file = File(compose.activity.cacheDir, "book.txt")
        file.writeText((1..1500).joinToString("\n") { "第 $it 行：今天读一点，明天再读一点。" })
        return Uri.fromFile(file)
    }

    // The text is read off the main thread.
    private fun awaitText() = compose.waitUntil(5_000) { compose.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isNotEmpty() }

    private fun scrollFraction(): Float {
        awaitText()
        compose.waitForIdle()
        // The range gives the current and maximum scroll offsets, so their ratio is a fraction
        // from 0 to 1, e.g. 0.25 a quarter of the way down.
        val range = compose.onNode(hasScrollAction()).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange]
        return range.value() / range.maxValue()
    }

    /**
     * single fails unless exactly one document is stored.
     */
    private fun doc() = ReadingLibraryStore.load(compose.activity).documents.single()

    /** Picks the book through the system picker; the reader opens it. */
    private fun pickBook(): Uri {
        val uri = writeBook()
        compose.onNodeWithText("打开文档").performClick()
        val activity = shadowOf(compose.activity as Activity)
        // The shadow records the picker started for a result, so the test can answer it with the
        // book's URI as the chosen document.
        val pick = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        compose.waitForIdle()
        return uri
    }

    @Test
    fun pickedTxtReopensWhereItWasLeftAndABookmarkShowsItsPlaceAtOnce() {
        val uri = pickBook()
        awaitText()

        // Scrolls far down through the semantics action instead of a gesture.
        compose.onNode(hasScrollAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 20_000f) }
        compose.mainClock.advanceTimeBy(1_000)
        val left = scrollFraction()
        compose.onNodeWithText("加书签").performClick()
        compose.onNodeWithText("书签").performClick()
        compose.onNodeWithText("阅读位置 ", substring = true).assertExists()
        compose.onNodeWithText("\u2039 书架").performClick()
        compose.waitForIdle()
        val saved = doc()
        assertEquals(uri.toString(), saved.uri)
        // The saved offset over the total characters must match the scroll fraction within 0.01,
        // e.g. 30_000 of 60_000 for 0.5.
        assertEquals(left.toDouble(), saved.txtCharOffset!!.toDouble() / saved.txtTotalChars!!, 0.01)

        // Reopening the book by its file name on the shelf must restore the same fraction.
        compose.onNodeWithText("book.txt").performClick()
        compose.waitForIdle()
        assertEquals(left, scrollFraction(), 0.01f)
    }

    @Test
    fun aReadingOfThirtySecondsOrMoreIsRecordedOnLeavingForTheStudentInStudentMode() {
        runBlocking { StudentOwnershipStoreProvider.get(compose.activity).setupStudent("2580") }
        compose.waitForIdle()
        pickBook()
        fun readFor(seconds: Long) {
            // Half a second on top of the whole seconds, e.g. 40 becomes 40_500 ms, keeps each
            // reading past its whole-second mark.
            compose.mainClock.advanceTimeBy(seconds * 1_000 + 500)
            compose.onNodeWithText("\u2039 书架").performClick()
            compose.waitForIdle()
        }
        readFor(40)
        compose.onNodeWithText("book.txt").performClick()
        // With the 40-second reading expected as the only fact, this 10-second reading must record
        // nothing.
        readFor(10)
        val facts = ActivityFactsStore.all(compose.activity)
        assertEquals(listOf(ActivityType.READING to ActivityActorType.STUDENT), facts.map { it.type to it.actorType })
        assertTrue(facts.single().seconds >= 40)
    }
}
