package com.obvovo.reading

/**
 * True only above zero, so a scroll position of 0 is rejected.
 */
internal suspend fun readerViewScrollPositive(it: Int): Boolean = it > 0
