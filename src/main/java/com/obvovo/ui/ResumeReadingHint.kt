/*
 * Builds a resume-reading hint from the most recently read document in the library and appends its
 * resume line when one exists.
 */
package com.obvovo.ui

import android.content.Context
import com.obvovo.reading.ReadingLibraryLogic
import com.obvovo.reading.ReadingLibraryStore

/** 最近阅读文档的「继续阅读」提示；无历史返回 null */
internal suspend fun resumeReadingHint(context: Context): String? {
    val doc = ReadingLibraryLogic.mostRecent(ReadingLibraryStore.load(context)) ?: return null
    // Without a resume line, the hint shows only the document name.
    val line = doc.resumeLine() ?: return "继续阅读《${doc.name}》"
    return "继续阅读《${doc.name}》· $line"
}
