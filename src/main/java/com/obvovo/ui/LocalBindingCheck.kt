package com.obvovo.ui

/**
 * Sealed, so a when over it must cover Allowed, Orphan and Blocked.
 */
private sealed class LocalBindingCheck {
    data object Allowed : LocalBindingCheck()
    data object Orphan : LocalBindingCheck()
    data class Blocked(val message: String) : LocalBindingCheck()
}
