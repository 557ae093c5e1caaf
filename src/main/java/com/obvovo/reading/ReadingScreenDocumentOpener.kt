/*
 * Wraps the reading screen's state holders in a callable object, so that opening a document can be
 * passed around as a plain (ReadingDocument) -> Unit. Each call forwards all held state and the
 * chosen document to readingScreenOpenDocument, which does the work.
 */
package com.obvovo.reading

import android.content.Context
import androidx.compose.runtime.MutableState
import com.obvovo.activity.ActivityActorContext

internal class ReadingScreenDocumentOpener(
    private val context: Context,
    private val activityActor: ActivityActorContext,
    private val library: MutableState<ReadingLibrary>,
    private val activeDocUri: MutableState<String?>,
    private val readingSeconds: MutableState<Long>,
    private val settled: MutableState<Boolean>,
    private val sessionActor: MutableState<ActivityActorContext>
) : (ReadingDocument) -> Unit {

    override fun invoke(doc: ReadingDocument) {
        readingScreenOpenDocument(
            context,
            activityActor,
            library,
            activeDocUri,
            readingSeconds,
            settled,
            sessionActor,
            doc
        )
    }
}
