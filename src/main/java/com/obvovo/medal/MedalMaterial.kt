/*
 * Groups three Compose colors (edge, deep, highlight) for one medal material.
 */
package com.obvovo.medal

import androidx.compose.ui.graphics.Color

data class MedalMaterial(
    val edge: Color,
    val deep: Color,
    val highlight: Color,
)
