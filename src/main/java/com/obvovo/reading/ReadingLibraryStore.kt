/*
 * Keeps the whole reading library as one encoded string in SharedPreferences and leaves every
 * change to the library itself to ReadingLibraryLogic. load reads that key; if it is absent,
 * migrateLegacy builds at most one document from the old keys and saves it. Each mutation helper
 * derives a new library from the snapshot the caller passes, writes it, and returns it. Because
 * save replaces the whole key, callers must pass the latest returned snapshot, or earlier changes
 * are lost.
 */
package com.obvovo.reading

import android.content.Context

/**
 * SharedPreferences persistence for [ReadingLibrary] (encoded
 * under one key). Thin I/O layer over [ReadingLibraryLogic].
 *
 * On the first load with no v2 data, a single document stored under
 * the legacy single-slot keys is migrated into the v2 library so
 * existing readers keep their recent file and progress.
 */
object ReadingLibraryStore {

    private const val PREFS = "mytime_reading_library_v2"
    private const val KEY = "library"
    private const val LEGACY_PREFS = "mytime_reader_v1"

    fun load(context: Context): ReadingLibrary {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        // raw is null only when the key has never been written. Once any save has run, the legacy
        // keys are not read again.
        return if (raw != null) {
            ReadingLibraryLogic.decode(raw)
        } else {
            migrateLegacy(context)
        }
    }

    fun save(context: Context, library: ReadingLibrary) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so an immediate load already sees the new library.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, ReadingLibraryLogic.encode(library))
            .apply()
    }

    private fun migrateLegacy(context: Context): ReadingLibrary {
        val legacy = context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE)
        // With no legacy recent_uri, the empty library is returned without being saved, so this
        // migration check runs again on every load until some mutation saves.
        val uri = legacy.getString("recent_uri", null)
            ?: return ReadingLibrary()
        val document = ReadingDocument(
            uri = uri,
            name = legacy.getString("recent_name", null) ?: uri.substringAfterLast('/'),
            mime = legacy.getString("recent_mime", null)
                ?: if (uri.endsWith(".pdf", ignoreCase = true)) "application/pdf" else "text/plain",
            addedAt = legacy.getLong("recent_at", System.currentTimeMillis()),
            // Legacy `recent_at` and `page:<uri>` keys carry the last read
            // time and page; non-positive / negative values mean "unknown".
            lastOpenedAt = legacy.getLong("recent_at", 0L).takeIf { it > 0L },
            pdfPageIndex = legacy.getInt("page:$uri", -1).takeIf { it >= 0 },
        )
        val migrated = ReadingLibraryLogic.upsert(ReadingLibrary(), document)
        save(context, migrated)
        return migrated
    }

    // ── Mutations: every one persists the new snapshot ──────────

    fun addPickedDocument(
        context: Context,
        library: ReadingLibrary,
        uri: String,
        name: String,
        mime: String,
        now: Long,
    ): ReadingLibrary {
        // addedAt and the touch below use the same now, so a newly picked document gets one shared
        // timestamp.
        val updated = ReadingLibraryLogic.upsert(library, ReadingDocument(uri, name, mime, addedAt = now))
        val with = ReadingLibraryLogic.touch(updated, uri, now)
        save(context, with)
        return with
    }

    fun recordPdfProgress(
        context: Context,
        library: ReadingLibrary,
        uri: String,
        pageIndex: Int,
        pageCount: Int,
    ): ReadingLibrary {
        val next = ReadingLibraryLogic.withPdfProgress(library, uri, pageIndex, pageCount)
        save(context, next)
        return next
    }

    fun recordTxtProgress(
        context: Context,
        library: ReadingLibrary,
        uri: String,
        charOffset: Int,
        totalChars: Int,
    ): ReadingLibrary {
        // Negative offsets are clamped to 0 here. PDF page indexes in recordPdfProgress are passed
        // through unchanged.
        val next = ReadingLibraryLogic.withTxtProgress(library, uri, charOffset.coerceAtLeast(0), totalChars)
        save(context, next)
        return next
    }

    fun removeDocument(
        context: Context,
        library: ReadingLibrary,
        uri: String,
    ): ReadingLibrary {
        val next = ReadingLibraryLogic.removeDocument(library, uri)
        save(context, next)
        return next
    }

    fun addBookmark(
        context: Context,
        library: ReadingLibrary,
        mark: ReadingBookmark,
    ): ReadingLibrary {
        val next = ReadingLibraryLogic.addBookmark(library, mark)
        save(context, next)
        return next
    }

    fun removeBookmark(
        context: Context,
        library: ReadingLibrary,
        id: String,
    ): ReadingLibrary {
        val next = ReadingLibraryLogic.removeBookmark(library, id)
        save(context, next)
        return next
    }

    fun updateBookmarkNote(
        context: Context,
        library: ReadingLibrary,
        id: String,
        note: String,
    ): ReadingLibrary {
        val next = ReadingLibraryLogic.updateBookmarkNote(library, id, note)
        save(context, next)
        return next
    }

    /** Name of the most recently read document, or null if there is none. */
    fun mostRecentName(context: Context): String? =
        ReadingLibraryLogic.mostRecent(load(context))?.name
}
