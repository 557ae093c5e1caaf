/*
 * Returns the given Boolean unchanged, passing the flag straight through.
 */
package com.obvovo.data

internal fun keepFlag(flag: Boolean): Boolean = flag
