/*
 * Renders the medal wall and the medal detail page in Compose. Both screens get their data from
 * rememberEvaluations, which reads the sessions for the given scope, turns them into facts, loads
 * the stored medal state and evaluates every catalog definition. The wall lays those evaluations
 * out two per row, and the detail page picks one of them by definition id. Student scope stops
 * both screens before any evaluation is loaded. Locked medals show the same progress bar in the
 * cell and in the detail card: a grey track holding a filled bar whose width is the ratio clamped
 * to 0..1.
 */
package com.obvovo.medal

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.obvovo.activity.ActivityProjection
import com.obvovo.activity.ActivityProjectionScope
import com.obvovo.ui.GoldenCard
import com.obvovo.ui.GoldenTextAction
import com.obvovo.ui.MyTimeColors
import com.obvovo.ui.MyTimePage
import com.obvovo.ui.MyTimeText
import com.obvovo.ui.ScreenHeader
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** 勋章墙: 2-column grid of medal cells. */
@Composable
fun MedalWallScreen(
    onBack: () -> Unit,
    onOpenMedal: (String) -> Unit,
    scope: ActivityProjectionScope = ActivityProjectionScope.Adult,
) {
    val context = LocalContext.current
    // Student scope returns early, before rememberEvaluations runs, so no sessions or stored state
    // are read; the header is repeated above a placeholder message.
    if (scope is ActivityProjectionScope.Student) {
        MyTimePage(background = MyTimeColors.pageBackgroundPlain) {
            GoldenTextAction(text = "‹ 返回", onClick = onBack)
            Spacer(Modifier.height(4.dp))
            ScreenHeader("我的勋章", "记录你在现实里投入的时间。")
            Spacer(Modifier.height(8.dp))
            Text("学生模式下暂不显示勋章。", style = MyTimeText.caption)
            Spacer(Modifier.height(80.dp))
        }
        return
    }
    val (evaluations, unlockedCount) = rememberEvaluations(context, scope)
    // Picks the locked medal with the highest ratio as the hint. maxByOrNull keeps the first of
    // equal maxima, so ratios 0.2, 0.7, 0.7 pick the first 0.7 entry. If the list is empty or
    // every medal is unlocked, this yields null and the hint is hidden. Keying on evaluations
    // recomputes it only when that list changes.
    val nextUp = remember(evaluations) {
        evaluations.filter { !it.unlocked }.maxByOrNull { it.ratio }
    }

    MyTimePage(background = MyTimeColors.pageBackgroundPlain) {
        GoldenTextAction(text = "‹ 返回", onClick = onBack)
        Spacer(Modifier.height(4.dp))
        ScreenHeader("我的勋章", "记录你在现实里投入的时间。")
        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("已解锁 $unlockedCount / ${evaluations.size}", style = MyTimeText.caption.copy(fontSize = 13.sp))
            // The weighted spacer takes the free width, which pushes the hint to the right end of
            // the row.
            Spacer(Modifier.weight(1f))
            if (nextUp != null) {
                Text(
                    "最接近：" + nextUp.definition.title,
                    style = MyTimeText.caption.copy(fontSize = 13.sp),
                    color = MyTimeColors.primary,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        if (evaluations.isEmpty()) {
            Text("第一枚成长记录，正在路上。", style = MyTimeText.caption)
        } else {
            // 2-column grid.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // chunked(2) builds the rows, so 5 evaluations become rows of 2, 2 and 1.
                evaluations.chunked(2).forEach { pair ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        pair.forEach { eval ->
                            MedalCell(eval = eval, modifier = Modifier.weight(1f)) {
                                // Passes the definition id, which MedalDetailScreen later receives
                                // as medalId to find the same evaluation.
                                onOpenMedal(eval.definition.id)
                            }
                        }
                        // A lone last cell gets a weighted spacer as its partner, so it keeps half
                        // the width instead of stretching across the row.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }

        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Builds one tile: artwork, title and a status line. Locked medals also show a progress bar, and
 * the tile background tells unlocked medals apart from locked ones.
 */
@Composable
private fun MedalCell(eval: MedalEvaluation, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val cardShape = RoundedCornerShape(18.dp)
    // The shape is clipped before background and clickable, so the fill and the touch ripple
    // follow the rounded corners. Padding comes last, so the padded area still responds to taps.
    Column(
        modifier = modifier
            .clip(cardShape)
            .background(if (eval.unlocked) MyTimeColors.card else MyTimeColors.cardOnPlain)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MedalArtwork(
            visualKey = eval.definition.visualKey,
            unlocked = eval.unlocked,
            tier = eval.definition.tier,
            size = 84.dp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            eval.definition.title,
            style = MyTimeText.cardTitle.copy(fontSize = 14.sp),
            color = if (eval.unlocked) MyTimeColors.textPrimary else MyTimeColors.textSecondary,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Spacer(Modifier.height(5.dp))
        Text(
            if (eval.unlocked) medalUnlockedCellText(eval) else progressText(eval),
            style = MyTimeText.caption.copy(fontSize = 11.sp),
            color = if (eval.unlocked) MyTimeColors.positive else MyTimeColors.textSecondary,
            textAlign = TextAlign.Center,
        )
        if (!eval.unlocked) {
            Spacer(Modifier.height(9.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(MyTimeColors.cardBorder),
                contentAlignment = Alignment.TopStart,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(eval.ratio.coerceIn(0f, 1f))
                        .height(4.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(MyTimeColors.primary),
                )
            }
        }
    }
}

/** Medal detail page. */
@Composable
fun MedalDetailScreen(
    medalId: String,
    onBack: () -> Unit,
    scope: ActivityProjectionScope = ActivityProjectionScope.Adult,
) {
    val context = LocalContext.current
    // The definition is looked up from the catalog once per medalId and does not depend on the
    // evaluations.
    val def = remember(medalId) { MedalCatalog.byId(medalId) }
    if (scope is ActivityProjectionScope.Student) {
        // Student scope renders an empty page and returns before any evaluation is loaded.
        MyTimePage { }
        return
    }
    // Destructuring takes only the first component, the evaluation list, and ignores the unlocked
    // count.
    val (evaluations) = rememberEvaluations(context, scope)
    val eval = remember(evaluations) { evaluations.firstOrNull { it.definition.id == medalId } }
    // An id unknown to the catalog, or one with no matching evaluation, renders an empty page.
    if (def == null || eval == null) {
        MyTimePage { }
        return
    }
    MyTimePage {
        GoldenTextAction(text = "‹ 返回", onClick = onBack)
        Spacer(Modifier.height(4.dp))
        Text(def.title, style = MyTimeText.pageTitle, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(6.dp))
        Text(
            tierLabel(def.tier),
            style = MyTimeText.caption,
            color = MyTimeColors.textSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(24.dp))
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            MedalArtwork(
                visualKey = def.visualKey,
                unlocked = eval.unlocked,
                tier = def.tier,
                size = 168.dp,
            )
        }
        Spacer(Modifier.height(20.dp))
        Text(
            if (eval.unlocked) medalAchievementSentence(def) else def.description,
            style = MyTimeText.cardTitle.copy(fontSize = 17.sp),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(22.dp))
        GoldenCard {
            medalDetailCardContent(eval)
        }
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * An exhaustive when expression over MedalTier, so every tier needs its own label here.
 */
private fun tierLabel(tier: MedalTier): String = when (tier) {
    MedalTier.IRON -> "起步记录"
    MedalTier.BRONZE -> "铜质记录"
    MedalTier.SILVER -> "银质记录"
    MedalTier.GOLD -> "金质记录"
}

// ---------------------------------------------------------------------------
// Data loading
// ---------------------------------------------------------------------------

private data class WallData(
    val evaluations: List<MedalEvaluation>,
    val unlockedCount: Int,
)

@Composable
private fun rememberEvaluations(context: Context, scope: ActivityProjectionScope): WallData {
    /**
     * The result is remembered with scope as the only key. Sessions, stored state and evaluations
     * are computed once and reused until scope changes or the composable leaves composition.
     * Context is not part of the key.
     */
    return remember(scope) {
        val sessions = ActivityProjection.sessionsFor(context, scope)
        val facts = MedalEvaluator.factsFrom(sessions)
        val store = MedalRepository.load(context)
        val evaluations = MedalEvaluator.evaluate(MedalCatalog.definitions, facts, store)
        // The unlocked count is computed here so the wall does not have to recount on
        // recomposition.
        WallData(evaluations, evaluations.count { it.unlocked })
    }
}

/**
 * Delegates to medalProgressText, so the wall cell and the detail card word progress the same way.
 */
private fun progressText(eval: MedalEvaluation): String = medalProgressText(eval)

/**
 * Delegates to medalConditionText, which gives the condition line at the top of the detail card.
 */
private fun conditionText(eval: MedalEvaluation): String = medalConditionText(eval)

/**
 * Converts epoch milliseconds to a date in the device's default time zone. The single-letter M and
 * d patterns leave the month and day unpadded, so month 3, day 5 prints as 3月5日.
 */
private fun formatDate(millis: Long): String =
    Instant.ofEpochMilli(millis)
        .atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("yyyy年M月d日"))

/** The detail card: the condition, then the date it was reached, or the progress towards it. */
@Composable
private fun ColumnScope.medalDetailCardContent(eval: MedalEvaluation) {
    Text(conditionText(eval), style = MyTimeText.cardBody)
    Spacer(Modifier.height(8.dp))
    // Copying the value into a local val lets the null check below smart-cast it for formatDate.
    val unlockedAt = eval.unlockedAt
    if (eval.unlocked) {
        Text(
            if (unlockedAt != null) "达成于 ${formatDate(unlockedAt)}" else "已达成",
            style = MyTimeText.caption,
            color = MyTimeColors.positive,
        )
    } else {
        Text(progressText(eval), style = MyTimeText.caption)
        Spacer(Modifier.height(8.dp))
        // Draws the same track-and-fill bar as MedalCell, with the ratio clamped the same way.
        Box(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp)).background(MyTimeColors.cardBorder),
        ) {
            Box(
                Modifier.fillMaxWidth(eval.ratio.coerceIn(0f, 1f)).height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(MyTimeColors.primary),
            )
        }
    }
}
