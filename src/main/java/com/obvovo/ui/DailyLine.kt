/*
 * Private value holder grouping a title, body and note string.
 */
package com.obvovo.ui

private data class DailyLine(
    val title: String,
    val body: String,
    val note: String,
)
