/*
 * Turns each emitted scroll position into a character offset in the text and stores it in
 * txtOffset.
 */
package com.obvovo.reading

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ReaderViewProgressCollector(
    private val scroll: ScrollState,
    private val text: String,
    private val txtOffset: MutableState<Int>
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        val max = scroll.maxValue
        // With no scroll range the ratio would divide by zero, so the old offset stays; e.g. 500
        // of 1000 gives 0.5.
        if (max > 0) {
            txtOffset.value = ReadingLibraryLogic.txtOffsetFor(value.toDouble() / max, text.length)
        }
    }
}
