/*
 * Builds Jetpack Compose vector icons in code: each public function takes a tint color and returns
 * a new ImageVector. Every icon goes through `icon`, which sets up a 24 by 24 canvas and runs the
 * shape lambda. Inside that lambda, each `goldenPath` call adds one closed shape filled with the
 * tint. The icons keep no shared state, so they can be called in any order.
 */
package com.obvovo.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/**
 * Self-drawn 24dp vector icons, each path filled with the given tint.
 */
object MyTimeIcons {

    /**
     * The viewport matches the 24dp default size, so one path unit equals one dp. A fresh
     * ImageVector is built on every call.
     */
    private inline fun icon(name: String, build: ImageVector.Builder.() -> Unit): ImageVector =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).apply(build).build()

    /**
     * Gives each shape a solid fill from the tint and sets no stroke, so every icon is drawn as
     * filled silhouettes.
     */
    private inline fun ImageVector.Builder.goldenPath(tint: Color, body: PathBuilder.() -> Unit) {
        path(
            fill = SolidColor(tint),
            pathBuilder = body
        )
    }

    /** Bar chart icon: three filled columns of different heights. */
    fun barChart(tint: Color) = icon("GoldenInsight") {
        goldenPath(tint) {
            // All three columns are 3.2 units wide with 3.2-unit gaps and share the baseline y=20.
            // Their heights are 8, 16 and 11.
            moveTo(4f, 12f); lineTo(7.2f, 12f); lineTo(7.2f, 20f); lineTo(4f, 20f); close()
        }
        goldenPath(tint) {
            moveTo(10.4f, 4f); lineTo(13.6f, 4f); lineTo(13.6f, 20f); lineTo(10.4f, 20f); close()
        }
        goldenPath(tint) {
            moveTo(16.8f, 9f); lineTo(20f, 9f); lineTo(20f, 20f); lineTo(16.8f, 20f); close()
        }
    }

    /** Person icon — bust silhouette. */
    fun person(tint: Color) = icon("GoldenPerson") {
        goldenPath(tint) {
            moveTo(12f, 3.3f)
            // Four cubic arcs approximate a circle of radius 3.2 centred at (12, 6.5). The 1.77
            // control offset is about 0.55 × 3.2.
            curveTo(13.77f, 3.3f, 15.2f, 4.73f, 15.2f, 6.5f)
            curveTo(15.2f, 8.27f, 13.77f, 9.7f, 12f, 9.7f)
            curveTo(10.23f, 9.7f, 8.8f, 8.27f, 8.8f, 6.5f)
            curveTo(8.8f, 4.73f, 10.23f, 3.3f, 12f, 3.3f)
            close()
        }
        goldenPath(tint) {
            moveTo(12f, 11.2f)
            // The shoulder curve drops from the top centre at y=11.2 to x=4.2, then straight sides
            // run down to the flat base at y=20.2.
            curveTo(7.6f, 11.2f, 4.2f, 13.9f, 4.2f, 17.4f)
            lineTo(4.2f, 20.2f); lineTo(19.8f, 20.2f); lineTo(19.8f, 17.4f)
            curveTo(19.8f, 13.9f, 16.4f, 11.2f, 12f, 11.2f)
            close()
        }
    }

    /** Microphone icon: capsule plus holder and stand. */
    fun microphone(tint: Color) = icon("MyTimeMic") {
        goldenPath(tint) {
            moveTo(12f, 3f)
            // The capsule spans x 8.2 to 15.8 and y 3 to 15.4, with rounded top and bottom.
            curveTo(9.8f, 3f, 8.2f, 4.7f, 8.2f, 6.9f)
            lineTo(8.2f, 11.5f)
            curveTo(8.2f, 13.7f, 9.8f, 15.4f, 12f, 15.4f)
            curveTo(14.2f, 15.4f, 15.8f, 13.7f, 15.8f, 11.5f)
            lineTo(15.8f, 6.9f)
            curveTo(15.8f, 4.7f, 14.2f, 3f, 12f, 3f)
            close()
        }
        goldenPath(tint) {
            // The outer arc (5.5 to 18.5) and inner arc (7.5 to 16.5) form a 2-unit-thick cradle.
            // The stem runs x 11 to 13 down to y=21.
            moveTo(5.5f, 10.6f); lineTo(7.5f, 10.6f)
            curveTo(7.5f, 14.1f, 9.2f, 16.7f, 12f, 16.7f)
            curveTo(14.8f, 16.7f, 16.5f, 14.1f, 16.5f, 10.6f)
            lineTo(18.5f, 10.6f)
            curveTo(18.5f, 14.8f, 16.3f, 18f, 13f, 18.6f)
            lineTo(13f, 21f); lineTo(11f, 21f); lineTo(11f, 18.6f)
            curveTo(7.7f, 18f, 5.5f, 14.8f, 5.5f, 10.6f)
            close()
        }
    }

    /** Growth icon: seedling. */
    fun growth(tint: Color) = icon("MyTimeGrowth") {
        goldenPath(tint) {
            // One outline traces the stem's left edge and the left leaf tip at (5, 5). It then
            // goes to the right leaf tip at (20, 6) and returns down x=12 to close at (12, 20).
            moveTo(12f, 20f); lineTo(10.2f, 20f); lineTo(10.2f, 12.4f)
            curveTo(7.3f, 12f, 5f, 9.6f, 5f, 6.5f)
            lineTo(5f, 5f); lineTo(6.5f, 5f)
            curveTo(9.3f, 5f, 11.6f, 6.8f, 12.4f, 9.3f)
            curveTo(13.6f, 7.3f, 15.8f, 6f, 18.5f, 6f)
            lineTo(20f, 6f); lineTo(20f, 7.5f)
            curveTo(20f, 10.8f, 17.3f, 13.5f, 14f, 13.5f)
            lineTo(12f, 13.5f); close()
        }
    }
}
