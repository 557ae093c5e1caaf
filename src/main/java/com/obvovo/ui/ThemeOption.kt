/*
 * One theme entry: its id, display name, subtitle and default flag.
 */
package com.obvovo.ui

data class ThemeOption(
    val id: ThemeId,
    val name: String,
    val subtitle: String,
    val isDefault: Boolean = false,
)
