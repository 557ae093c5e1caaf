/*
 * Renders one PDF page into a bitmap and returns the clamped index, the page count and the image.
 * Any exception gives null.
 */
package com.obvovo.reading

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun renderPdfPage(
    context: Context,
    doc: ReadingDocument,
    pdfPageIndex: MutableState<Int>,
): Triple<Int, Int, ImageBitmap>? = try {
    // A null descriptor also yields null; use closes the descriptor, renderer and page.
    context.contentResolver.openFileDescriptor(Uri.parse(doc.uri), "r")?.use { fd ->
        PdfRenderer(fd).use { renderer ->
            val pageCount = renderer.pageCount
            // E.g. 7 in a 5-page file becomes 4; a file with no pages makes coerceIn throw, giving
            // null.
            val idx = pdfPageIndex.value.coerceIn(0, pageCount - 1)
            renderer.openPage(idx)?.use { page ->
                // Render at twice the page size for sharper output
                val scale = 2f
                // coerceAtLeast(1) keeps a tiny page from asking createBitmap for zero size.
                val w = (page.width * scale).toInt().coerceAtLeast(1)
                val h = (page.height * scale).toInt().coerceAtLeast(1)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                Triple(idx, pageCount, bmp.asImageBitmap())
            }
        }
    }
} catch (_: Exception) {
    null
}
