/*
 * Defines the three reader colour themes, each with a display label.
 */
package com.obvovo.reading

enum class ReaderTheme(val label: String) {
    LIGHT("浅色"),
    EYE("护眼"),
    DARK("深色"),
}
