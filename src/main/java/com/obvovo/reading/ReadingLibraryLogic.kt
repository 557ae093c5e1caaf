/*
 * Keeps a reading library of documents and bookmarks as immutable values. Each operation takes a
 * ReadingLibrary and returns a modified copy, matching documents by uri and bookmarks by id.
 * Document order carries meaning: upsert, touch and replaceDocument move the affected entry to the
 * front. Progress helpers convert between a character offset and a 0..1 fraction, and the date
 * helpers label timestamps as today, yesterday or month-day. encode and decode turn the library
 * into pipe-separated text lines, using ReadingCodec for the field text.
 */
package com.obvovo.reading

/**
 * 阅读库的纯逻辑（增/删/改/查、进度归一、序列化）。
 * 所有"变更"函数都返回新的 [ReadingLibrary]。
 */
object ReadingLibraryLogic {

    /** 最短有效阅读时长（秒）。 */
    const val MIN_FACT_SECONDS = 30L

    // —— 进度归一 ——

    /** 0.0..1.0 的阅读进度 */
    fun txtFraction(charOffset: Int, totalChars: Int): Double? {
        // A non-positive total returns null, which avoids dividing by zero. The offset is clamped
        // first, so offset 150 of 100 gives 1.0 and offset -5 gives 0.0.
        if (totalChars <= 0) return null
        return (charOffset.coerceIn(0, totalChars)).toDouble() / totalChars.toDouble()
    }

    /** 由进度比例恢复字符偏移 */
    fun txtOffsetFor(fraction: Double, totalChars: Int): Int {
        if (totalChars <= 0) return 0
        val f = fraction.coerceIn(0.0, 1.0)
        // Multiplies and truncates toward zero, so fraction 0.5 of 7 chars gives 3. The clamped
        // fraction keeps the result within 0..totalChars. A non-positive total returns 0.
        return (totalChars * f).toInt().coerceIn(0, totalChars)
    }

    // —— 书籍 CRUD ——

    fun upsert(library: ReadingLibrary, doc: ReadingDocument): ReadingLibrary {
        // 同 uri 去重：保留已有 addedAt，刷新元信息
        val existing = library.documents.firstOrNull { it.uri == doc.uri }
        // The existing entry keeps its addedAt, and every other field comes from the incoming doc.
        val merged = if (existing != null) doc.copy(addedAt = existing.addedAt) else doc
        val others = library.documents.filterNot { it.uri == doc.uri }
        // The merged entry goes first and all entries with the same uri are dropped, so duplicates
        // collapse into one.
        return library.copy(documents = listOf(merged) + others)
    }

    fun touch(library: ReadingLibrary, uri: String, at: Long): ReadingLibrary {
        val updated = library.documents.map {
            if (it.uri == uri) it.copy(lastOpenedAt = at) else it
        }
        // 把最近打开的置顶
        val moved = updated.firstOrNull { it.uri == uri } ?: return library
        val rest = updated.filterNot { it.uri == uri }
        return library.copy(documents = listOf(moved) + rest)
    }

    fun withPdfProgress(library: ReadingLibrary, uri: String, pageIndex: Int, pageCount: Int): ReadingLibrary {
        return library.copy(documents = library.documents.map {
            // The page index is clamped to at least 0, but pageCount is stored as given. An
            // unknown uri leaves every document unchanged.
            if (it.uri == uri) it.copy(pdfPageIndex = pageIndex.coerceAtLeast(0), pdfPageCount = pageCount) else it
        })
    }

    fun withTxtProgress(library: ReadingLibrary, uri: String, charOffset: Int, totalChars: Int): ReadingLibrary {
        return library.copy(documents = library.documents.map {
            // The offset is clamped to at least 0, while totalChars is stored as given.
            if (it.uri == uri) it.copy(txtCharOffset = charOffset.coerceAtLeast(0), txtTotalChars = totalChars) else it
        })
    }

    /**
     * Removing a document also drops its bookmarks, so no bookmark refers to a uri the library no
     * longer holds.
     */
    fun removeDocument(library: ReadingLibrary, uri: String): ReadingLibrary {
        return library.copy(
            documents = library.documents.filterNot { it.uri == uri },
            bookmarks = library.bookmarks.filterNot { it.documentUri == uri },
        )
    }

    /**
     * 用新 uri 的条目替换旧条目并置顶，沿用旧条目的 addedAt，进度清空。
     * 新旧 uri 下的其他条目与书签一并移除。
     */
    fun replaceDocument(
        library: ReadingLibrary,
        oldUri: String,
        newUri: String,
        newName: String,
        newMime: String,
        now: Long,
    ): ReadingLibrary {
        val old = library.documents.firstOrNull { it.uri == oldUri }
        val replacement = ReadingDocument(
            uri = newUri,
            name = newName,
            mime = newMime,
            addedAt = old?.addedAt ?: now,
            lastOpenedAt = now,
        )
        // The replacement goes first. Entries under either uri are dropped, so an existing newUri
        // entry is not kept as a duplicate. Progress fields are not passed to the replacement.
        val docs = listOf(replacement) + library.documents.filterNot { it.uri == oldUri || it.uri == newUri }
        val bookmarks = library.bookmarks.filterNot { it.documentUri == oldUri || it.documentUri == newUri }
        return ReadingLibrary(docs, bookmarks)
    }

    // —— 书签 CRUD ——

    fun addBookmark(library: ReadingLibrary, mark: ReadingBookmark): ReadingLibrary {
        // 单本不过量：≤ 50
        val perDoc = library.bookmarks.count { it.documentUri == mark.documentUri }
        // Once a document has 50 bookmarks, further marks are silently ignored and the same
        // library is returned. Accepted marks are prepended, and ids are not checked for
        // duplicates.
        if (perDoc >= 50) return library
        return library.copy(bookmarks = listOf(mark) + library.bookmarks)
    }

    fun removeBookmark(library: ReadingLibrary, id: String): ReadingLibrary {
        return library.copy(bookmarks = library.bookmarks.filterNot { it.id == id })
    }

    fun updateBookmarkNote(library: ReadingLibrary, id: String, note: String): ReadingLibrary {
        return library.copy(bookmarks = library.bookmarks.map {
            // The note is trimmed, so "  hi " becomes "hi". A blank or whitespace-only note
            // becomes null.
            if (it.id == id) it.copy(note = note.trim().ifEmpty { null }) else it
        })
    }

    /**
     * The sort key is the page index, else the char offset. Bookmarks with neither sort last at
     * Int.MAX_VALUE, and ties keep their list order because sortedBy is stable.
     */
    fun bookmarksFor(library: ReadingLibrary, uri: String): List<ReadingBookmark> =
        library.bookmarks.filter { it.documentUri == uri }.sortedBy { it.pageIndex ?: it.charOffset ?: Int.MAX_VALUE }

    // —— 查询 ——

    /** 最近打开；从未打开过则按加入时间。 */
    fun mostRecent(library: ReadingLibrary): ReadingDocument? =
        library.documents.maxByOrNull { it.lastOpenedAt ?: it.addedAt }

    /** 把 epochMillis 归到该天 0 点。 */
    fun dayStartMillis(timeInMillis: Long): Long {
        // Calendar.getInstance uses the default time zone, so the same instant can fall on
        // different days on differently configured devices.
        val cal = java.util.Calendar.getInstance()
        cal.timeInMillis = timeInMillis
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0)
        cal.set(java.util.Calendar.MINUTE, 0)
        cal.set(java.util.Calendar.SECOND, 0)
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /** 相对日期：今天/昨天/更早（x月y日）。 */
    fun relativeDayLabel(now: Long, ts: Long): String {
        // Non-positive timestamps get an empty label.
        if (ts <= 0L) return ""
        val today = dayStartMillis(now)
        val day = dayStartMillis(ts)
        // Yesterday comes from a calendar day step rather than subtracting 24 hours, so a day of
        // unusual length still lands on the previous midnight.
        val yesterday = java.util.Calendar.getInstance().apply { timeInMillis = today }.apply {
            add(java.util.Calendar.DATE, -1)
        }.timeInMillis
        return when {
            day == today -> "今天"
            day == yesterday -> "昨天"
            else -> {
                // Calendar months are zero-based, hence the +1: a March 5 timestamp becomes
                // "3月5日". No year is shown, so the same day in different years gets the same
                // label.
                val cal = java.util.Calendar.getInstance().apply { timeInMillis = ts }
                "${cal.get(java.util.Calendar.MONTH) + 1}月${cal.get(java.util.Calendar.DATE)}日"
            }
        }
    }

    // —— 编解码 ——

    /**
     * `D|uri|name|mime|addedAt|lastOpenedAt|pdfPageIndex|pdfPageCount|txtCharOffset|txtTotalChars`
     * `B|id|documentUri|pageIndex|charOffset|note|createdAt`
     * 可空数字为空串；行以 \n 分隔。空库 → 空串。
     */
    fun encode(library: ReadingLibrary): String {
        // All document lines come before all bookmark lines.
        val lines = ArrayList<String>()
        for (d in library.documents) {
            lines.add(
                listOf(
                    "D",
                    ReadingCodec.enc(d.uri),
                    ReadingCodec.enc(d.name),
                    ReadingCodec.enc(d.mime),
                    d.addedAt.toString(),
                    d.lastOpenedAt?.toString() ?: "",
                    d.pdfPageIndex?.toString() ?: "",
                    d.pdfPageCount?.toString() ?: "",
                    d.txtCharOffset?.toString() ?: "",
                    d.txtTotalChars?.toString() ?: "",
                ).joinToString("|")
            )
        }
        for (b in library.bookmarks) {
            lines.add(
                listOf(
                    "B",
                    ReadingCodec.enc(b.id),
                    ReadingCodec.enc(b.documentUri),
                    b.pageIndex?.toString() ?: "",
                    b.charOffset?.toString() ?: "",
                    ReadingCodec.enc(b.note ?: ""),
                    b.createdAt.toString(),
                ).joinToString("|")
            )
        }
        // Lines are joined without a trailing newline, so an empty library yields an empty string.
        return lines.joinToString("\n")
    }

    /** 解析；坏行跳过，整串坏 → 空库。 */
    fun decode(raw: String): ReadingLibrary {
        val docs = ArrayList<ReadingDocument>()
        val marks = ArrayList<ReadingBookmark>()
        val lines = raw.split("\n")
        for (line in lines) {
            // Blank lines are skipped, and each line is trimmed before splitting.
            if (line.trim().isEmpty()) continue
            val f = ReadingCodec.splitFields(line.trim())
            // Rows with an unknown tag or too few fields are skipped, and extra fields are
            // ignored.
            when (f.getOrNull(0)) {
                "D" -> if (f.size >= 10) {
                    docs.add(
                        ReadingDocument(
                            uri = f[1],
                            name = f[2],
                            mime = f[3],
                            addedAt = f[4].toLongOrNull() ?: 0L,
                            lastOpenedAt = f[5].toLongOrNull(),
                            pdfPageIndex = f[6].toIntOrNull(),
                            pdfPageCount = f[7].toIntOrNull(),
                            txtCharOffset = f[8].toIntOrNull(),
                            txtTotalChars = f[9].toIntOrNull(),
                        )
                    )
                }
                "B" -> if (f.size >= 7) {
                    marks.add(
                        ReadingBookmark(
                            id = f[1], documentUri = f[2],
                            pageIndex = f[3].toIntOrNull(), charOffset = f[4].toIntOrNull(),
                            note = f[5].ifEmpty { null }, createdAt = f[6].toLongOrNull() ?: 0L,
                        )
                    )
                }
                else -> {}
            }
        }
        // Bookmarks are not checked against the decoded documents, so a bookmark whose uri has no
        // document is kept.
        return ReadingLibrary(docs, marks)
    }
}
