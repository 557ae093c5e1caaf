package com.obvovo.reading

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.ui.GoldenPillButton
import com.obvovo.ui.MyTimeText
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Whole text of a TXT document, or "" when it cannot be read. UTF-8 first; text that is not
 * valid UTF-8 is read as GB18030, the usual encoding of older Chinese files.
 */
internal suspend fun readTextSafe(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    try {
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext ""
        try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
        } catch (_: CharacterCodingException) {
            String(bytes, Charset.forName("GB18030"))
        }
    } catch (_: Exception) {
        ""
    }
}

/** Page and text colours of a reader theme. */
internal fun ReaderTheme.colors(): Pair<Color, Color> = when (this) {
    ReaderTheme.LIGHT -> Color(0xFFFFFFFF) to Color(0xFF222222)
    ReaderTheme.EYE -> Color(0xFFDCEBCF) to Color(0xFF2B3A22)
    ReaderTheme.DARK -> Color(0xFF1C1C1E) to Color(0xFFD4D4D4)
}

/**
 * Shows one document: a PDF one page at a time, a TXT as scrolling text. The caller owns the
 * position states so bookmarks can read and set them; TXT progress is reported when the view
 * leaves, PDF progress on every page shown.
 */
@Composable
internal fun ReaderView(
    doc: ReadingDocument,
    theme: ReaderTheme,
    pdfPageIndex: MutableState<Int>,
    txtOffset: MutableState<Int>,
    onPdfProgress: (Int, Int) -> Unit,
    onTxtProgress: (Int, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val (background, ink) = theme.colors()
    Box(modifier.fillMaxWidth().background(background)) {
        if (doc.isPdf) {
            val page = remember(doc.uri) { mutableStateOf<Triple<Int, Int, ImageBitmap>?>(null) }
            val failed = remember(doc.uri) { mutableStateOf(false) }
            LaunchedEffect(doc.uri, pdfPageIndex.value) {
                val result = withContext(Dispatchers.IO) { renderPdfPage(context, doc, pdfPageIndex) }
                failed.value = result == null
                if (result != null) {
                    page.value = result
                    pdfPageIndex.value = result.first
                    onPdfProgress(result.first, result.second)
                }
            }
            val shown = page.value
            Column(Modifier.fillMaxSize()) {
                when {
                    shown != null -> Image(
                        bitmap = shown.third,
                        contentDescription = "第 ${shown.first + 1} 页",
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentScale = ContentScale.Fit,
                    )
                    else -> Text(
                        if (failed.value) "无法打开这个 PDF，请重新选择文件" else "正在打开…",
                        modifier = Modifier.weight(1f).padding(20.dp),
                        color = ink,
                    )
                }
                Row(
                    Modifier.fillMaxWidth().padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    GoldenPillButton(
                        "上一页",
                        onClick = { pdfPageIndex.value = (pdfPageIndex.value - 1).coerceAtLeast(0) },
                        enabled = shown != null && shown.first > 0,
                    )
                    Text(shown?.let { "${it.first + 1} / ${it.second}" } ?: "", color = ink, style = MyTimeText.caption)
                    GoldenPillButton(
                        "下一页",
                        onClick = { pdfPageIndex.value = pdfPageIndex.value + 1 },
                        enabled = shown != null && shown.first < shown.second - 1,
                    )
                }
            }
        } else {
            val txtText = remember(doc.uri) { mutableStateOf<String?>(null) }
            val scroll = rememberScrollState()
            LaunchedEffect(doc.uri) {
                txtText.value = loadDocumentText(context, doc)
                // Saved at once, so a bookmark made during the first read shows its position.
                txtText.value?.takeIf { it.isNotEmpty() }?.let { onTxtProgress(txtOffset.value, it.length) }
            }
            DisposableEffect(doc.uri) {
                ReaderViewTxtDisposer(doc.isPdf, onTxtProgress, txtText, txtOffset)
            }
            val text = txtText.value
            if (text != null) {
                LaunchedEffect(text) {
                    // Back to the saved share of the text once the layout knows its height.
                    if (readerViewOffsetPositive(txtOffset.value)) {
                        val max = snapshotFlow { scroll.maxValue }.first { it in 1 until Int.MAX_VALUE }
                        val fraction = ReadingLibraryLogic.txtFraction(txtOffset.value, text.length) ?: 0.0
                        scroll.scrollTo((max * fraction).toInt())
                    }
                    snapshotFlow { scroll.value }
                        .filter(::readerViewScrollPositive)
                        .collect(ReaderViewProgressCollector(scroll, text, txtOffset))
                }
                Text(
                    text.ifEmpty { "无法读取这个文件，或文件是空的" },
                    modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(20.dp),
                    color = ink,
                    fontSize = 17.sp,
                    lineHeight = 28.sp,
                )
            } else {
                Text("正在打开…", modifier = Modifier.padding(20.dp), color = ink)
            }
        }
    }
}
