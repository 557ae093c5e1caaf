/*
 * Defines five provenance labels for a screen, with no behaviour attached to them.
 */
package com.obvovo.ui

enum class ScreenProvenance {
    EXACT_APK,
    NEAR_EXACT,
    HISTORICAL,
    RECONSTRUCTED,
    INFERRED,
}
