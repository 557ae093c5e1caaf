/*
 * Calling an instance animates its pager to the page after the current one.
 */
package com.obvovo.ui

import androidx.compose.foundation.pager.PagerState

internal class NextPageScroll(private val pagerState: PagerState) {

    suspend operator fun invoke() {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    }
}
