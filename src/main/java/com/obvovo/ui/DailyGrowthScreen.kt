/*
 * Renders the daily growth feature as a full screen and as a compact clickable preview card. The
 * screen shows today's entry, a suggested action and up to two earlier entries. Each composable
 * reads the current date once and fetches its entry from DailyGrowthContent. The two share no
 * state and match only because they ask for the same date. Navigation is left to the caller
 * through the onBack and onOpen callbacks.
 */
package com.obvovo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.growth.DailyGrowthContent
import com.obvovo.growth.DailyGrowthEntry
import java.time.LocalDate

@Composable
fun DailyGrowthScreen(onBack: () -> Unit) {
    // Captured once per composition, so a screen left open past midnight keeps showing the earlier
    // day's entry; the keyed remembers below then never recompute.
    val today = remember { LocalDate.now() }
    val entry = remember(today) { DailyGrowthContent.forDate(today) }
    val history = remember(today) {
        // drop(1) removes the first of at most three entries, leaving up to two for the
        // earlier-days section; if history yields one entry or none, the list is empty and that
        // section is skipped.
        DailyGrowthContent.history(today, 3).drop(1)
    }

    MyTimePage(background = MyTimeColors.pageBackground) {
        GoldenTextAction(text = "‹ 返回", onClick = onBack)
        Spacer(Modifier.height(4.dp))
        ScreenHeader(
            title = "每日成长",
            subtitle = "一分钟读一条，然后做一件小事。"
        )

        Spacer(Modifier.height(18.dp))
        GoldenCard {
            DailyGrowthEntryContent(entry = entry)
        }

        Spacer(Modifier.height(16.dp))
        GoldenCard(color = MyTimeColors.cardOnPlain) {
            GrowthActionContent(entry = entry)
        }

        Spacer(Modifier.height(16.dp))
        Text(
            text = "这一页不会给你增加可用时间。它只是让你今天多想一件事。",
            style = MyTimeText.caption
        )

        if (history.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            SectionTitle("前两天")
            Spacer(Modifier.height(8.dp))
            GoldenCard(color = MyTimeColors.cardOnPlain) {
                GrowthHistoryContent(entries = history)
            }
        }

        Spacer(Modifier.height(80.dp))
    }
}

@Composable
fun DailyGrowthCard(onOpen: () -> Unit) {
    // Read separately from the screen's date, so the card and the screen agree only when both are
    // composed on the same day.
    val today = remember { LocalDate.now() }
    val entry = remember(today) { DailyGrowthContent.forDate(today) }

    GoldenCard(
        modifier = Modifier.clickable(onClick = onOpen),
        color = MyTimeColors.cardOnPlain
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all width left after the spacer and label, keeping
            // the label pinned to the trailing edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "每日成长 · ${entry.topic}",
                    style = MyTimeText.caption,
                    color = MyTimeColors.primary
                )
                Spacer(Modifier.height(6.dp))
                Text(text = entry.title, style = MyTimeText.cardTitle)
                Spacer(Modifier.height(4.dp))
                // maxLines = 2 stops a long action from making the preview card taller.
                Text(
                    text = entry.action,
                    style = MyTimeText.caption,
                    maxLines = 2
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = "读一读 ›",
                color = MyTimeColors.primary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Lookup for any date outside composition, using the same source as both composables.
 */
fun dailyGrowthEntryFor(date: LocalDate): DailyGrowthEntry = DailyGrowthContent.forDate(date)
