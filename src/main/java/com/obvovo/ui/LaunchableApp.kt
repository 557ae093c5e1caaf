package com.obvovo.ui

/**
 * Data class equality compares both label and packageName, not the package alone.
 */
data class LaunchableApp(val label: String, val packageName: String)
