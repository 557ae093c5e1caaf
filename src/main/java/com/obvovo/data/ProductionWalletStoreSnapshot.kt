package com.obvovo.data

/**
 * Returns the given flag unchanged.
 */
internal fun keepFlag(it: Boolean): Boolean = it
