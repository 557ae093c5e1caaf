/*
 * Holds one screen's navigation entry; primaryActions defaults to empty.
 */
package com.obvovo.ui

data class MyTimeDestination(
    val route: String,
    val label: String,
    val entryPoint: String,
    val bottomNav: Boolean,
    val provenance: ScreenProvenance,
    val primaryActions: List<String> = emptyList(),
)
