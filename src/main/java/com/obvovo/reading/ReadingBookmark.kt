/*
 * Stores one saved reading position and turns it into a label. A bookmark with a page index counts
 * as a PDF mark; otherwise its character offset is shown as a percentage of the text.
 */
package com.obvovo.reading

data class ReadingBookmark(
    val id: String,
    val documentUri: String,
    val pageIndex: Int? = null,
    val charOffset: Int? = null,
    val note: String? = null,
    val createdAt: Long,
) {
    val isPdfMark: Boolean get() = pageIndex != null

    fun positionLabel(totalPages: Int?, totalChars: Int?): String =
        when {
            isPdfMark -> {
                // The stored index starts at zero, so index 0 is shown as page 1.
                val page = (pageIndex ?: 0) + 1
                if (totalPages != null && totalPages > 0) "第 $page/$totalPages 页" else "第 $page 页"
            }
            else -> {
                val total = totalChars ?: 0
                val fraction =
                    if (total <= 0) null
                    else ReadingLibraryLogic.txtFraction(charOffset ?: 0, total)
                // A missing total, or a fraction below 0.01, shows the start label instead. A
                // fraction of 0.257 shows 25%, because toInt cuts off the decimals.
                if (fraction != null && fraction >= 0.01) {
                    "阅读位置 ${(fraction * 100).toInt()}%"
                } else {
                    "开头"
                }
            }
        }
}
