/*
 * Returns true only for a strictly positive offset; zero and negatives give false.
 */
package com.obvovo.reading

internal fun readerViewOffsetPositive(offset: Int): Boolean = offset > 0
