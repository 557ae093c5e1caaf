/*
 * Records a library entry's file type and last reading position, and builds a resume line from
 * them. An entry counts as a PDF if its MIME type is PDF or its URI ends in .pdf. PDFs report a
 * page number and text files report a percentage.
 */
package com.obvovo.reading

data class ReadingDocument(
    val uri: String,
    val name: String,
    val mime: String,
    val addedAt: Long,
    val lastOpenedAt: Long? = null,
    val pdfPageIndex: Int? = null,
    val pdfPageCount: Int? = null,
    val txtCharOffset: Int? = null,
    val txtTotalChars: Int? = null,
) {
    val isPdf: Boolean get() = mime == "application/pdf" || uri.endsWith(".pdf", ignoreCase = true)

    val kindLabel: String get() = if (isPdf) "PDF" else "TXT"

    /**
     * Returns null when there is nothing worth showing: no total, a total of zero or less, or a
     * text position under 1%.
     */
    fun resumeLine(): String? {
        return when {
            isPdf -> {
                val total = pdfPageCount ?: return null
                if (total <= 0) return null
                val page = (pdfPageIndex ?: 0) + 1
                "上次读到 第 $page/$total 页"
            }
            else -> {
                val total = txtTotalChars ?: return null
                if (total <= 0) return null
                val fraction = ReadingLibraryLogic.txtFraction(txtCharOffset ?: 0, total) ?: return null
                if (fraction < 0.01) return null
                "上次读到 阅读位置 ${(fraction * 100).toInt()}%"
            }
        }
    }
}
