package com.obvovo.student

/** One compact row on the parent-side protection card. */
data class StudentParentStatusRow(
    val label: String,
    val value: String,
    val attention: Boolean = false,
)
