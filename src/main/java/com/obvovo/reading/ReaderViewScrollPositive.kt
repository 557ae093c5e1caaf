/*
 * Returns true only when a scroll value is strictly above zero.
 */
package com.obvovo.reading

internal fun readerViewScrollPositive(scrollValue: Int): Boolean = scrollValue > 0
