/*
 * Holds the saved documents and bookmarks as read-only lists, both empty by default.
 */
package com.obvovo.reading

data class ReadingLibrary(
    val documents: List<ReadingDocument> = emptyList(),
    val bookmarks: List<ReadingBookmark> = emptyList(),
)
