/*
 * Renders the body of a card that shows recently earned medals as a row of tappable tiles, or a
 * placeholder caption when there are none, and ends with a link to the full medal wall. The list
 * is read from a MutableState during composition, so assigning a new list to it makes the card
 * recompose. Tapping a tile passes that medal's definition id to openMedal, and tapping the link
 * calls openMedalWall.
 */
package com.obvovo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.medal.MedalArtwork
import com.obvovo.medal.MedalEvaluation

/**
 * As a data class, equality compares the two callbacks and the state holder by their own equals,
 * not by the list contents.
 */
internal data class RecentMedalsCardContent(
    private val openMedalWall: () -> Unit,
    private val recentMedals: MutableState<List<MedalEvaluation>>,
    private val openMedal: (String) -> Unit,
) {
    /**
     * Defined as a ColumnScope extension, so it must be called inside a Column, and its title, row
     * and link stack in that caller's Column.
     */
    @Composable
    fun ColumnScope.Content() {
                    Text("最近获得", style = MyTimeText.cardTitle)
                    Spacer(Modifier.height(12.dp))
                    // An empty list shows only the caption and skips the row, but the medal-wall
                    // link below is still shown.
                    if (recentMedals.value.isEmpty()) {
                        Text("第一枚成长记录，正在路上。", style = MyTimeText.caption)
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Each tile and each padding spacer takes weight 1f, so with two
                            // medals there are two tiles plus one spacer, each a third of the
                            // width after the two 12dp gaps; with more than three, repeat gets a
                            // negative count, runs zero times, and the tiles share the width
                            // evenly.
                            recentMedals.value.forEach { evaluation ->
                                Column(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(14.dp))
                                        .clickable { openMedal(evaluation.definition.id) }
                                        .padding(vertical = 4.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // Always drawn unlocked, whatever the evaluation holds, since
                                    // every entry here is shown as an earned medal.
                                    MedalArtwork(
                                        visualKey = evaluation.definition.visualKey,
                                        unlocked = true,
                                        tier = evaluation.definition.tier,
                                        size = 56.dp,
                                    )
                                    Spacer(Modifier.height(6.dp))
                                    // One line with no soft wrap keeps every tile the same height
                                    // even when a title is too long for its third of the row.
                                    Text(
                                        evaluation.definition.title,
                                        style = MyTimeText.caption.copy(fontSize = 12.sp),
                                        textAlign = TextAlign.Center,
                                        maxLines = 1,
                                        softWrap = false,
                                    )
                                }
                            }
                            // Pad the row with empty slots so medals keep a three-column width
                            repeat(3 - recentMedals.value.size) { Spacer(modifier = Modifier.weight(1f)) }
                        }
                    }
                    // Padding comes after clickable, so the 10dp gap above the text is also
                    // tappable.
                    Text(
                        text = "全部勋章 ›",
                        modifier = Modifier
                            .clickable(onClick = openMedalWall)
                            .padding(top = 10.dp),
                        color = MyTimeColors.primary,
                        style = MyTimeText.cardBody,
                    )
                }
}
