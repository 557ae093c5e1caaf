/*
 * Checks that a ReadingLibrary built through ReadingLibraryStore calls comes back unchanged from
 * load. Each call takes the current library and returns the updated one, so the test chains the
 * results. Names and URIs hold '|', backslashes, a newline and an escaped '|' to test the round
 * trip on such characters.
 */
package com.obvovo.reading

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ReadingLibraryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun aLibraryOfTwoDocumentsSurvivesARestart() {
        var library = ReadingLibraryStore.addPickedDocument(
            context, ReadingLibrary(), "content://docs/a%7Cb.pdf", "课本|第一册\\上", "application/pdf", 1_000L,
        )
        library = ReadingLibraryStore.addPickedDocument(context, library, "content://docs/notes", "笔记\n草稿", "text/plain", 2_000L)
        library = ReadingLibraryStore.recordPdfProgress(context, library, "content://docs/a%7Cb.pdf", 3, 12)
        library = ReadingLibraryStore.recordTxtProgress(context, library, "content://docs/notes", 500, 2_000)
        library = ReadingLibraryStore.addBookmark(
            context, library, ReadingBookmark("bm:1", "content://docs/notes", charOffset = 500, note = "重点|复习", createdAt = 3_000L),
        )

        assertEquals(library, ReadingLibraryStore.load(context))
        // The document added with the later time is listed first after loading.
        assertEquals(listOf("笔记\n草稿", "课本|第一册\\上"), ReadingLibraryStore.load(context).documents.map { it.name })
    }
}
