package com.obvovo.reading

/**
 * True only for strictly positive values, so zero is rejected.
 */
internal suspend fun readerViewOffsetPositive(it: Int): Boolean = it > 0
