/*
 * On disposal, reports the last text offset and the text length through onTxtProgress, but only
 * for non-PDF documents.
 */
package com.obvovo.reading

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class ReaderViewTxtDisposer(
    private val isPdf: Boolean,
    private val onTxtProgress: (Int, Int) -> Unit,
    private val txtText: MutableState<String?>,
    private val txtOffset: MutableState<Int>
) : DisposableEffectResult {

    override fun dispose() {
        if (!isPdf) {
            val s = txtText.value
            // Skips reporting when no offset was reached or the text is missing or empty.
            if (txtOffset.value > 0 && s != null && s.isNotEmpty()) {
                onTxtProgress(txtOffset.value, s.length)
            }
        }
    }
}
