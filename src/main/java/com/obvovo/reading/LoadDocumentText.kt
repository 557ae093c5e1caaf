/*
 * Loads a document's text by parsing its URI for readTextSafe.
 */
package com.obvovo.reading

import android.content.Context
import android.net.Uri

internal suspend fun loadDocumentText(context: Context, doc: ReadingDocument): String =
    readTextSafe(context, Uri.parse(doc.uri))
