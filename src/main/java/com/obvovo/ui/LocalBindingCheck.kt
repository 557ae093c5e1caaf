/*
 * Three results of a check: allowed, orphan, or blocked with a message.
 */
package com.obvovo.ui

internal sealed class LocalBindingCheck {
    data object Allowed : LocalBindingCheck()
    data object Orphan : LocalBindingCheck()
    data class Blocked(val message: String) : LocalBindingCheck()
}
