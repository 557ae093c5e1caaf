package com.obvovo.medal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.obvovo.ui.MyTimeColors
import kotlin.math.cos
import kotlin.math.sin

// Material per tier: edge, deep and highlight tones. Locked medals never take a
// tier material.
private val GOLD_MATERIAL =
    MedalMaterial(Color(0xFFC09A55), Color(0xFF8F6F3A), Color(0xFFE0C08A))
private val SILVER_MATERIAL =
    MedalMaterial(Color(0xFF9AA0AD), Color(0xFF7A8090), Color(0xFFCBD0DB))
private val BRONZE_MATERIAL =
    MedalMaterial(Color(0xFFB08464), Color(0xFF8A6248), Color(0xFFD3AA8B))
private val IRON_MATERIAL =
    MedalMaterial(Color(0xFF8E93A0), Color(0xFF6F7484), Color(0xFFB6BBC8))
private val LOCKED_MATERIAL =
    MedalMaterial(Color(0xFFD7D1E2), Color(0xFFBFB8CF), Color(0xFFEDE9F4))

/** The one material a medal wears for its tier. */
fun medalMaterial(tier: MedalTier, unlocked: Boolean): MedalMaterial = when {
    // Checked first so a locked medal ignores its tier. Every tier other than gold, silver and
    // bronze falls to iron.
    !unlocked -> LOCKED_MATERIAL
    tier == MedalTier.GOLD -> GOLD_MATERIAL
    tier == MedalTier.SILVER -> SILVER_MATERIAL
    tier == MedalTier.BRONZE -> BRONZE_MATERIAL
    else -> IRON_MATERIAL
}

/** Edge color for small symbol previews that only need one tier tone. */
fun medalEdgeColor(tier: MedalTier, unlocked: Boolean): Color =
    medalMaterial(tier, unlocked).edge

// -----------------------------------------------------------------------------
// Hexagon geometry. Vertices start at the top (-90°) and run clockwise, so the
// hexagon stands on a point with a corner at the top and bottom.
// -----------------------------------------------------------------------------

private fun hexagonVertices(cx: Float, cy: Float, radius: Float): List<Offset> =
    listOf(-90, -30, 30, 90, 150, 210).map { deg ->
        val rad = Math.toRadians(deg.toDouble())
        Offset(
            cx + (radius * cos(rad)).toFloat(),
            cy + (radius * sin(rad)).toFloat(),
        )
    }

// Rounded polygon: straight edges with every corner replaced by a quadratic
// curve that uses the original vertex as its control point.
private fun roundedPolygonPath(points: List<Offset>, cornerRadius: Float): Path {
    val path = Path()
    val n = points.size
    for (i in 0 until n) {
        val prev = points[(i - 1 + n) % n]
        val cur = points[i]
        val next = points[(i + 1) % n]
        val toPrev = prev - cur
        val toNext = next - cur
        // Clamping to half the edge length keeps the two corner cuts on one edge from overlapping.
        // Two equal consecutive points give a zero-length edge, and the next lines divide by that
        // length.
        val r1 = cornerRadius.coerceAtMost(toPrev.getDistance() / 2f)
        val r2 = cornerRadius.coerceAtMost(toNext.getDistance() / 2f)
        val p1 = cur + (toPrev / toPrev.getDistance()) * r1
        val p2 = cur + (toNext / toNext.getDistance()) * r2
        // The first corner starts the path. Each later corner draws the straight edge from the
        // previous corner's curve end to this corner's curve start.
        if (i == 0) path.moveTo(p1.x, p1.y) else path.lineTo(p1.x, p1.y)
        path.quadraticTo(cur.x, cur.y, p2.x, p2.y)
    }
    // close() adds the last straight edge back to the first corner's start point. An empty list
    // yields an empty path.
    path.close()
    return path
}

private fun roundedHexagon(cx: Float, cy: Float, radius: Float): Path =
    roundedPolygonPath(hexagonVertices(cx, cy, radius), radius * 0.24f)

// -----------------------------------------------------------------------------
// Brand medallion: a hexagonal coin carrying a clock dial with two hands.
// -----------------------------------------------------------------------------

@Composable
fun MyTimeMark(
    size: Dp,
    modifier: Modifier = Modifier,
    edge: Color = Color(0xFF8A6E3C),
    deep: Color = Color(0xFF6F5A2E),
    doubleRing: Boolean = false,
    plate: Color? = null,
) {
    Canvas(modifier.size(size)) {
        // minDimension keeps the hexagon inside a non-square canvas, while cx and cy still center
        // it on each axis.
        val r = this.size.minDimension / 2f
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f
        val center = Offset(cx, cy)

        // Plate, then a heavy rim.
        drawPath(roundedHexagon(cx, cy, r * 0.97f), plate ?: MyTimeColors.card)
        // This strokes the same outline as the fill. The stroke is centered on the path, so half
        // its width lies outside the plate edge.
        drawPath(
            roundedHexagon(cx, cy, r * 0.97f),
            edge,
            style = Stroke(width = r * 0.10f),
        )
        if (doubleRing) {
            drawPath(
                roundedHexagon(cx, cy, r * 0.80f),
                deep,
                style = Stroke(width = r * 0.035f),
            )
        }

        // Dial marks: twelve short ticks around the face.
        for (i in 0 until 12) {
            // Twelve ticks 30° apart cover the full turn. Each tick is drawn pointing up and then
            // rotated.
            withTransform({ rotate(30f * i, center) }) {
                drawLine(
                    color = deep.copy(alpha = 0.75f),
                    start = Offset(cx, cy - r * 0.66f),
                    end = Offset(cx, cy - r * 0.55f),
                    strokeWidth = r * 0.05f,
                )
            }
        }

        // The clock's hands: a short one in the deep tone, a longer one in the
        // edge tone.
        withTransform({ rotate(-55f, center) }) {
            drawLine(
                color = deep,
                start = center,
                end = Offset(cx, cy - r * 0.36f),
                strokeWidth = r * 0.10f,
                cap = StrokeCap.Round,
            )
        }
        // Rotations are in degrees, clockwise about the center. The short hand sits 55° left of
        // twelve and the long hand 50° right of it.
        withTransform({ rotate(50f, center) }) {
            drawLine(
                color = edge,
                start = center,
                end = Offset(cx, cy - r * 0.54f),
                strokeWidth = r * 0.10f,
                cap = StrokeCap.Round,
            )
        }
        // Drawn after both hands so the hub covers the point where they meet.
        drawCircle(edge, radius = r * 0.055f, center = center)
    }
}

// -----------------------------------------------------------------------------
// Opaque forged medals. Each carries a material-cued rim plate in
// gold/silver/bronze/iron; the whole face sits ON the plate. Unlocked glyph
// wears primary/primary_dim; locked wears cool grays with no tier cue and
// reduced alpha.
// -----------------------------------------------------------------------------

@Composable
fun MedalArtwork(
    visualKey: MedalVisualKey,
    unlocked: Boolean,
    tier: MedalTier,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
) {
    val mat = medalMaterial(tier, unlocked)
    val glyphPrimary = if (unlocked) MyTimeColors.primary else Color(0xFFB4ACC6)
    val glyphSoft = if (unlocked) MyTimeColors.primaryDim else Color(0xFFD9D3E4)
    // Opaque face: the tier reads from the rim.
    val plateColor = if (unlocked) MyTimeColors.card else Color(0xFFF2EFF6)

    Canvas(modifier.size(size)) {
        val r = this.size.minDimension / 2f
        val cx = this.size.width / 2f
        val cy = this.size.height / 2f

        // Coined face: plate, then the chamfered rim in this medal's material.
        val outer = roundedHexagon(cx, cy, r * 0.97f)
        drawPath(outer, plateColor)
        // Stroked after the fill over the same path, so the rim covers the plate's edge. Its
        // width, r * 0.085, is also the inset the highlight uses.
        drawPath(outer, mat.edge, style = Stroke(width = r * 0.085f))
        // A hairline of the dark tone just inside the rim grounds the glyph.
        drawPath(
            roundedHexagon(cx, cy, r * 0.845f),
            mat.deep.copy(alpha = if (unlocked) 0.32f else 0.18f),
            style = Stroke(width = r * 0.018f),
        )

        if (unlocked) {
            // Lit-flank highlight: a bright band on the upper-left face.
            drawHexHighlight(cx, cy, r, mat.highlight)
        }

        // Glyphs are drawn in their own unit R. At the default 72.dp size, r = 36.dp and R ≈
        // 16.6.dp.
        val R = r * 0.46f
        // Passed to every glyph draw as alpha, so locked glyphs draw at 55%.
        val a = if (unlocked) 1f else 0.55f
        when (visualKey) {
            // The seed's stem takes the rim's edge tone through the parameter named deep.
            MedalVisualKey.STARTER -> drawSeed(cx, cy, R, glyphPrimary, glyphSoft, mat.edge, a)
            MedalVisualKey.FOCUSRING -> drawAperture(cx, cy, R, glyphPrimary, mat.edge, a)
            MedalVisualKey.BOOK -> drawBook(cx, cy, R, glyphPrimary, glyphSoft, a)
            MedalVisualKey.SOUNDWAVE -> drawSoundWave(cx, cy, R, glyphPrimary, glyphSoft, a)
            MedalVisualKey.PAGEMARK -> drawStudyPage(cx, cy, R, glyphPrimary, glyphSoft, a)
            MedalVisualKey.PULSE -> drawRisingPulse(cx, cy, R, glyphPrimary, mat.edge, a)
            MedalVisualKey.ASCENT -> drawAscent(cx, cy, R, glyphPrimary, glyphSoft, mat.deep, a)
            MedalVisualKey.REALWORLD -> drawRealWorld(cx, cy, R, glyphPrimary, glyphSoft, a)
            MedalVisualKey.TIMERING -> drawTimeDial(cx, cy, R, glyphPrimary, mat.deep, a)
        }
    }
}

/**
 * A bright band along the hexagon's upper-left face, inset slightly toward the
 * center, so the lit side reads as brushed metal.
 */
private fun DrawScope.drawHexHighlight(cx: Float, cy: Float, r: Float, highlight: Color) {
    val verts = hexagonVertices(cx, cy, r * 0.97f)
    val top = verts[0]
    val upperLeft = verts[5]
    // (center - top) points inward with length r * 0.97, so the first term moves the band exactly
    // r * 0.085 (the rim stroke width) and the second adds 4% of that distance. At r = 36 that is
    // 3.06 + 1.40 ≈ 4.46 px inward.
    val inset = (center - top) * (r * 0.085f / (top - center).getDistance() + 0.04f)
    // The band covers 16% to 55% of the way from the top corner toward the upper-left corner
    // (vertex 5, at 210°).
    val a = top + (upperLeft - top) * 0.16f + inset
    val b = top + (upperLeft - top) * 0.55f + inset
    drawLine(
        color = highlight,
        start = a,
        end = b,
        strokeWidth = r * 0.045f,
        cap = StrokeCap.Round,
    )
}

// Canvas center; shadowed by DrawScope's own center member.
private val DrawScope.center: Offset
    get() = Offset(size.width / 2f, size.height / 2f)

private fun DrawScope.drawSeed(
    cx: Float, cy: Float, r: Float,
    primary: Color, soft: Color, deep: Color, a: Float,
) {
    // Two seed leaves flanking a short stem; the filled seat anchors the glyph.
    drawLine(
        color = deep,
        start = Offset(cx, cy + r * 0.85f),
        end = Offset(cx, cy - r * 0.15f),
        strokeWidth = r * 0.16f,
        cap = StrokeCap.Round,
        alpha = a,
    )
    // Both leaves turn by opposite angles about the same point just above center. Their boxes
    // mirror across cx, so the leaves mirror too.
    withTransform({ rotate(-38f, Offset(cx, cy - r * 0.05f)) }) {
        drawOval(
            color = soft,
            topLeft = Offset(cx - r * 0.62f, cy - r * 0.60f),
            size = Size(r * 0.74f, r * 0.36f),
            alpha = a,
        )
    }
    withTransform({ rotate(38f, Offset(cx, cy - r * 0.05f)) }) {
        drawOval(
            color = soft,
            topLeft = Offset(cx - r * 0.12f, cy - r * 0.60f),
            size = Size(r * 0.74f, r * 0.36f),
            alpha = a,
        )
    }
    // Drawn last so the seat covers the stem's lower part.
    drawCircle(primary, r * 0.34f, Offset(cx, cy + r * 0.55f), alpha = a)
}

private fun DrawScope.drawAperture(
    cx: Float, cy: Float, r: Float,
    primary: Color, edge: Color, a: Float,
) {
    // Iris blades: a six-petal focus ring around a quiet pupil.
    drawCircle(primary, r * 0.30f, Offset(cx, cy), alpha = a)
    for (i in 0 until 6) {
        // Six blades 60° apart fill the turn, and the extra 12° tilts them off vertical. They
        // start at 0.52r, which leaves a ring of plate around the 0.30r pupil.
        withTransform({ rotate(12f + 60f * i, Offset(cx, cy)) }) {
            drawLine(
                color = edge,
                start = Offset(cx, cy - r * 0.52f),
                end = Offset(cx, cy - r * 0.92f),
                strokeWidth = r * 0.17f,
                cap = StrokeCap.Round,
                alpha = a,
            )
        }
    }
}

private fun DrawScope.drawBook(
    cx: Float, cy: Float, r: Float,
    primary: Color, soft: Color, a: Float,
) {
    // Open book wrapping both sides of the spine with text ruling.
    val w = r * 1.05f
    val h = r * 0.95f
    // Each page's spine edge runs higher at the top (0.52h) and stops shorter at the bottom
    // (0.40h) than its outer edge.
    val leftPage = Path().apply {
        moveTo(cx, cy - h * 0.52f)
        lineTo(cx - w, cy - h * 0.40f)
        lineTo(cx - w, cy + h * 0.52f)
        lineTo(cx, cy + h * 0.40f)
        close()
    }
    val rightPage = Path().apply {
        moveTo(cx, cy - h * 0.52f)
        lineTo(cx + w, cy - h * 0.40f)
        lineTo(cx + w, cy + h * 0.52f)
        lineTo(cx, cy + h * 0.40f)
        close()
    }
    // The third positional argument of drawPath is alpha.
    drawPath(leftPage, soft, a)
    drawPath(rightPage, primary, a)
    // Drawn after both pages so the spine line sits over their shared edge.
    drawLine(
        color = primary, start = Offset(cx, cy - h * 0.52f), end = Offset(cx, cy + h * 0.40f),
        strokeWidth = r * 0.08f, alpha = a,
    )
    // Text ruling on each page.
    drawLine(
        color = primary, start = Offset(cx - w * 0.72f, cy - h * 0.08f),
        end = Offset(cx - w * 0.25f, cy - h * 0.12f), strokeWidth = r * 0.05f, alpha = a,
    )
    drawLine(
        color = soft, start = Offset(cx + w * 0.25f, cy - h * 0.12f),
        end = Offset(cx + w * 0.72f, cy - h * 0.08f), strokeWidth = r * 0.05f, alpha = a,
    )
}

private fun DrawScope.drawSoundWave(
    cx: Float, cy: Float, r: Float,
    primary: Color, soft: Color, a: Float,
) {
    // Five voice bars, tallest at center.
    val heights = listOf(0.55f, 0.85f, 1.0f, 0.85f, 0.55f)
    val gap = r * 0.42f
    // Centers the row. Five bars have four gaps, so startX = cx - 2 × gap.
    val startX = cx - gap * (heights.size - 1) / 2f
    heights.forEachIndexed { i, hh ->
        val x = startX + gap * i
        // Round caps extend each bar by half the stroke width (0.10r) past both ends.
        drawLine(
            color = if (i == 2) primary else soft,
            start = Offset(x, cy - r * hh * 0.62f),
            end = Offset(x, cy + r * hh * 0.62f),
            strokeWidth = r * 0.20f,
            cap = StrokeCap.Round,
            alpha = a,
        )
    }
}

private fun DrawScope.drawStudyPage(
    cx: Float, cy: Float, r: Float,
    primary: Color, soft: Color, a: Float,
) {
    // Folded study sheet with a marked line: read today's page.
    val w = r * 0.95f
    val h = r * 1.25f
    // The fold cuts a 0.34w square corner off the top right, and foldPath fills that cut with a
    // triangle.
    val fold = w * 0.34f
    val page = Path().apply {
        moveTo(cx - w, cy - h)
        lineTo(cx + w - fold, cy - h)
        lineTo(cx + w, cy - h + fold)
        lineTo(cx + w, cy + h)
        lineTo(cx - w, cy + h)
        close()
    }
    drawPath(page, soft, a)
    val foldPath = Path().apply {
        moveTo(cx + w - fold, cy - h)
        lineTo(cx + w, cy - h + fold)
        lineTo(cx + w - fold, cy - h + fold)
        close()
    }
    // The color's 0.55 and the glyph alpha a multiply, so the flap draws at about 0.30 when
    // locked.
    drawPath(foldPath, primary.copy(alpha = 0.55f), a)
    // Ruled text dashes.
    drawLine(
        primary.copy(alpha = 0.45f), Offset(cx - w * 0.62f, cy - h * 0.18f),
        Offset(cx + w * 0.45f, cy - h * 0.18f), r * 0.07f, alpha = a,
    )
    drawLine(
        primary.copy(alpha = 0.45f), Offset(cx - w * 0.62f, cy + h * 0.12f),
        Offset(cx + w * 0.20f, cy + h * 0.12f), r * 0.07f, alpha = a,
    )
    // The marked passage — the page-mark, loud in primary.
    drawLine(
        primary, Offset(cx - w * 0.62f, cy + h * 0.44f),
        Offset(cx + w * 0.62f, cy + h * 0.44f), r * 0.11f, StrokeCap.Round, alpha = a,
    )
}

private fun DrawScope.drawRisingPulse(
    cx: Float, cy: Float, r: Float,
    primary: Color, deep: Color, a: Float,
) {
    // A heartbeat line climbing, ending in a dot.
    val pulse = Path().apply {
        moveTo(cx - r, cy + r * 0.55f)
        lineTo(cx - r * 0.48f, cy + r * 0.55f)
        lineTo(cx - r * 0.28f, cy - r * 0.05f)
        lineTo(cx - r * 0.02f, cy + r * 0.38f)
        lineTo(cx + r * 0.26f, cy - r * 0.55f)
        lineTo(cx + r * 1.0f, cy - r * 0.55f)
    }
    // The path is left open so only the stroke shows. Round joins keep the sharp zigzag corners
    // from spiking.
    drawPath(pulse, primary, a, style = Stroke(r * 0.15f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    // The dot sits exactly on the pulse's last point.
    drawCircle(deep, r * 0.14f, Offset(cx + r * 1.0f, cy - r * 0.55f), alpha = a)
}

private fun DrawScope.drawAscent(
    cx: Float, cy: Float, r: Float,
    primary: Color, soft: Color, deep: Color, a: Float,
) {
    // Three rising bars with a short accent tick above: your ceiling lifts.
    val baseY = cy + r * 0.62f
    val barW = r * 0.42f
    val gap = r * 0.18f
    val heights = listOf(0.55f, 0.95f, 1.35f)
    // 3 × 0.42r + 2 × 0.18r = 1.62r, so the row spans cx ± 0.81r.
    val totalW = barW * 3 + gap * 2
    heights.forEachIndexed { i, hh ->
        val x = cx - totalW / 2f + i * (barW + gap)
        // The bars share baseY and grow upward by r * hh.
        drawRoundRect(
            color = if (i == 2) primary else soft,
            topLeft = Offset(x, baseY - r * hh),
            size = Size(barW, r * hh),
            cornerRadius = CornerRadius(barW * 0.4f, barW * 0.4f),
            alpha = a,
        )
    }
    // The tick stands at cx + 0.94r, just right of the tallest bar (which ends at cx + 0.81r),
    // from 0.10r to 0.34r above its top.
    drawLine(
        deep, Offset(cx + r * 0.94f, baseY - r * 1.35f - r * 0.34f),
        Offset(cx + r * 0.94f, baseY - r * 1.35f - r * 0.10f), r * 0.09f, StrokeCap.Round, alpha = a,
    )
}

private fun DrawScope.drawRealWorld(
    cx: Float, cy: Float, r: Float,
    primary: Color, soft: Color, a: Float,
) {
    // Earth with continents and a small marker beside it.
    drawCircle(primary, r * 0.66f, Offset(cx, cy), alpha = a)
    // Both continent ovals lie within the globe's 0.66r radius.
    drawOval(
        color = soft,
        topLeft = Offset(cx - r * 0.42f, cy - r * 0.22f),
        size = Size(r * 0.46f, r * 0.30f),
        alpha = a,
    )
    drawOval(
        color = soft,
        topLeft = Offset(cx - r * 0.05f, cy + r * 0.14f),
        size = Size(r * 0.40f, r * 0.26f),
        alpha = a,
    )
    // The marker stem at x = 0.72r and the dot, whose nearest edge is about 0.81r from center,
    // both stay outside the globe.
    drawLine(
        soft, Offset(cx + r * 0.72f, cy - r * 0.86f), Offset(cx + r * 0.72f, cy - r * 0.62f),
        r * 0.09f, StrokeCap.Round, alpha = a,
    )
    drawCircle(soft, r * 0.12f, Offset(cx + r * 0.78f, cy - r * 0.50f), alpha = a)
}

private fun DrawScope.drawTimeDial(
    cx: Float, cy: Float, r: Float,
    primary: Color, deep: Color, a: Float,
) {
    // A clock face: hour ticks and hands. The one symbol of the set that is
    // literally "time".
    val center = Offset(cx, cy)
    for (i in 0 until 12) {
        // This uses the same tick count as MyTimeMark, and the hands below use the same -55° and
        // 50° turns, so this glyph shows the brand mark's time.
        withTransform({ rotate(30f * i, center) }) {
            drawLine(
                color = deep,
                start = Offset(cx, cy - r * 0.92f),
                end = Offset(cx, cy - r * 0.76f),
                strokeWidth = r * 0.07f,
                alpha = a,
            )
        }
    }
    withTransform({ rotate(-55f, center) }) {
        drawLine(
            color = primary,
            start = center,
            end = Offset(cx, cy - r * 0.34f),
            strokeWidth = r * 0.11f,
            cap = StrokeCap.Round,
            alpha = a,
        )
    }
    withTransform({ rotate(50f, center) }) {
        drawLine(
            color = primary,
            start = center,
            end = Offset(cx, cy - r * 0.58f),
            strokeWidth = r * 0.11f,
            cap = StrokeCap.Round,
            alpha = a,
        )
    }
    drawCircle(primary, r * 0.09f, center, alpha = a)
}
