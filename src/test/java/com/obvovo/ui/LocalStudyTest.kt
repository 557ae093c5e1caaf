/*
 * Checks two study features under Robolectric with the plain Application class. The scan test
 * serves a picked "Music" tree from FakeTreeProvider and expects only its two audio files to be
 * listed. The second file comes from a sub-folder, and each file is named after its direct parent
 * folder. The reward test clears the data store and settles one listening record three times. It
 * expects a single wallet credit and a single listening fact.
 */
package com.obvovo.ui

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.obvovo.activity.ActivityActorContext
import com.obvovo.activity.ActivityFactsStore
import com.obvovo.activity.ActivityType
import com.obvovo.data.ProductionWalletStore
import com.obvovo.data.myTimeDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A picked folder "Music": one audio file, a text file and a sub-folder with a second audio file. */
class FakeTreeProvider : ContentProvider() {
    /**
     * Children are keyed by document id, and each row holds id, display name and MIME type. addRow
     * fills columns by position, so the scan must ask for exactly those three columns in that
     * order; a different count makes it throw.
     */
    private val children = mapOf(
        "Music" to listOf(arrayOf("Music/a.mp3", "a.mp3", "audio/mpeg"), arrayOf("Music/notes.txt", "notes.txt", "text/plain"),
            arrayOf("Music/Unit 2", "Unit 2", Document.MIME_TYPE_DIR)),
        "Music/Unit 2" to listOf(arrayOf("Music/Unit 2/b.m4a", "b.m4a", "audio/mp4")),
    )
    override fun onCreate() = true
    /**
     * Selection and sort are ignored. An id that is not in the map, such as a file, gives an empty
     * cursor. The text file comes back like the others, so dropping it is the scan's job.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply { children[DocumentsContract.getDocumentId(uri)].orEmpty().forEach { addRow(it) } }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LocalStudyTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun scanningThePickedFolderListsItsAudioFiles() {
        Robolectric.setupContentProvider(FakeTreeProvider::class.java, "test.tree")
        val tree = DocumentsContract.buildTreeDocumentUri("test.tree", "Music").toString()

        val media = scannedStudyMedia(context, tree).getOrThrow()

        assertEquals(listOf("a" to "Music", "b" to "Unit 2"), media.map { it.title to it.folder })
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "Music/a.mp3").toString(), media[0].uri)
    }

    @Test
    fun fourMinutesOfListeningCreditTwoMinutesOnce() = runBlocking<Unit> {
        context.myTimeDataStore.edit { it.clear() }
        val store = ProductionWalletStore(context)
        val before = store.loadWallet().availableSeconds
        val media = StudyMedia("m1", "英语听力", "Music", "content://test/m1", "audio/mpeg")

        // The 250 effective seconds settle as 240, four whole minutes, and the leftover 10 seconds
        // are not settled. They earn 120 seconds, half the settled span, as the assertions below
        // expect.
        val settled = settleStudyReward(context, store, media, StudyRecord("m1", effectiveSeconds = 250), ActivityActorContext.ADULT)
        val again = settleStudyReward(context, store, media, settled, ActivityActorContext.ADULT)
        // The saved record is settled too, so a player opened later cannot settle the span again.
        settleStudyReward(context, store, media, loadStudyRecords(context).getValue("m1"), ActivityActorContext.ADULT)

        assertEquals(before + 120, store.loadWallet().availableSeconds)
        assertEquals(240L to 120L, settled.settledEffectiveSeconds to settled.earnedSeconds)
        assertEquals(settled, again)
        // There is one LISTENING fact of 240 seconds, so the later calls added no activity.
        assertEquals(listOf(ActivityType.LISTENING to 240L), ActivityFactsStore.all(context).map { it.type to it.seconds })
    }
}
