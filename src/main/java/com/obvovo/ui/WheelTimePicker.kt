/*
 * A two-column drum picker for a time of day, with hours 0–23 and minutes 0–59 split by a colon.
 * Each column is a snapping lazy list whose row nearest the viewport middle counts as the current
 * value. When a scroll stops, that value goes out through the column's callback. When the caller
 * passes in a new value, the column animates to it. Rows shrink and lighten the farther they are
 * from the middle, and bands in the card colour fade the top and bottom edges.
 */
package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.abs

// Slot-machine style wheel (세로 드럼).
private val WHEEL_HEIGHT = 196.dp
/**
 * Every row has this height, and so does the highlight behind the middle row. The list's vertical
 * padding is derived from it.
 */
private val WHEEL_ITEM_HEIGHT = 46.dp
private val WHEEL_COLUMN_WIDTH = 84.dp

/**
 * 드럼형 시간 휠(시/분).
 * 세로로 굴려 선택하며, 가운데 행이 테마의 primaryContainer로 강조된다.
 */
@Composable
fun WheelTimePicker(
    hour: Int,
    minute: Int,
    onHourChange: (Int) -> Unit,
    onMinuteChange: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The Box stretches to full width so the fixed-width row sits centred horizontally.
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier.height(WHEEL_HEIGHT),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The hour value is not clamped here; WheelColumn clamps it to 0..23 before scrolling.
            WheelColumn(
                count = 24,
                selected = hour,
                onSelected = onHourChange,
                modifier = Modifier.width(WHEEL_COLUMN_WIDTH)
            )
            Text(
                text = ":",
                modifier = Modifier.width(16.dp),
                style = MyTimeText.bigBalance.copy(
                    color = MyTimeColors.primary,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            )
            WheelColumn(
                count = 60,
                selected = minute,
                onSelected = onMinuteChange,
                modifier = Modifier.width(WHEEL_COLUMN_WIDTH)
            )
        }
    }
}

/**
 * The caller owns the selected value. During a drag the list's own scroll position leads, and the
 * new value goes back through onSelected only once motion ends.
 */
@Composable
private fun WheelColumn(
    count: Int,
    selected: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The list of values is rebuilt only when count changes.
    val values = remember(count) { (0 until count).toList() }
    // This clamp applies only to the first placement; for example, selected 25 with count 24
    // starts at row 23. Later changes are handled by the LaunchedEffect keyed on selected.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = selected.coerceIn(0, count - 1))
    val scope = rememberCoroutineScope()

    // 뷰포트 중앙에 가장 가까운 가시 항목의 인덱스(없으면 첫 가시 항목).
    val centerIndex by remember {
        // derivedStateOf makes readers recompose only when the nearest index changes, not on every
        // pixel of scroll. Example: viewport 0..400 gives center 200, and a row at offset 177 with
        // size 46 has midpoint 200, so it wins with distance 0.
        derivedStateOf {
            val info = state.layoutInfo
            val center = (info.viewportStartOffset + info.viewportEndOffset) / 2
            info.visibleItemsInfo
                .minByOrNull {
                    kotlin.math.abs((it.offset + it.size / 2) - center)
                }?.index ?: state.firstVisibleItemIndex
        }
    }

    // The key flips when a scroll starts and when it stops, and only the stop is acted on. The
    // snap fling has already brought a row to the middle by then, and unchanged values are not
    // reported.
    LaunchedEffect(state.isScrollInProgress) {
        if (!state.isScrollInProgress) {
            val settled = centerIndex.coerceIn(0, count - 1)
            if (settled != selected) onSelected(settled)
        }
    }

    // The column follows outside changes to selected, but not during a user scroll so it does not
    // fight the gesture. It also skips the animation when the value is already centred, for
    // example after the settle effect's own callback echoes back.
    LaunchedEffect(selected) {
        if (!state.isScrollInProgress && centerIndex != selected) {
            state.animateScrollToItem(selected.coerceIn(0, count - 1))
        }
    }

    // The children stack in order: highlight at the bottom, then the list, then the fades on top.
    Box(modifier.fillMaxHeight(), contentAlignment = Alignment.Center) {
        // 선택 하이라이트 (테마 primaryContainer / radius 14)
        Box(
            Modifier
                .fillMaxWidth()
                .height(WHEEL_ITEM_HEIGHT)
                .background(
                    MyTimeColors.primaryContainer,
                    RoundedCornerShape(14.dp)
                )
        )

        // The padding is (196 − 46) / 2 = 75dp at each end. A row scrolled to the first slot
        // therefore sits exactly over the highlight, and rows 0 and count−1 can still reach the
        // middle.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = state,
            contentPadding = PaddingValues(vertical = (WHEEL_HEIGHT - WHEEL_ITEM_HEIGHT) / 2),
            horizontalAlignment = Alignment.CenterHorizontally,
            flingBehavior = rememberSnapFlingBehavior(state)
        ) {
            // Styling reads centerIndex, so emphasis moves live as rows pass through the middle. A
            // tap both animates to the row and reports its value at once.
            itemsIndexed(values) { index, value ->
                WheelItemRow(
                    label = value.toString().padStart(2, '0'),
                    distanceFromCenter = abs(index - centerIndex),
                    onClick = {
                        scope.launch { state.animateScrollToItem(index) }
                        onSelected(value)
                    }
                )
            }
        }

        // 상/하 페이드 (카드 배경으로 가장자리 묵음)
        WheelFade()
    }
}

@Composable
private fun WheelItemRow(label: String, distanceFromCenter: Int, onClick: () -> Unit) {
    val center = distanceFromCenter == 0
    // Font size: 30 at the centre, 25 one row away, 20 two away, and from three rows onward it is
    // clamped to 15.
    val size = (30f - 5f * distanceFromCenter).coerceIn(15f, 30f)
    val color = when {
        center -> MyTimeColors.textPrimary
        distanceFromCenter == 1 -> MyTimeColors.textSecondary
        else -> MyTimeColors.textSecondary
    }
    // The fixed height keeps row positions in step with the padding arithmetic. wrapContentHeight
    // then centres the glyphs inside that height.
    Text(
        text = label,
        modifier = Modifier
            .height(WHEEL_ITEM_HEIGHT)
            .fillMaxWidth()
            .wrapContentHeight(Alignment.CenterVertically)
            .clickable(onClick = onClick),
        color = color,
        fontSize = size.sp,
        fontWeight = if (center) FontWeight.SemiBold else FontWeight.Normal,
        textAlign = TextAlign.Center
    )
}

@Composable
private fun WheelFade() {
    // 가장자리 묵음용이라 카드 배경과 동일 톤을 그대로 쓴다.
    val base = MyTimeColors.card
    // The fade layer fills the column's box over the list: a 22dp band at the top, a weighted
    // spacer, and a 22dp band at the bottom.
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The top band runs from opaque card colour to transparent as it goes down.
        Box(
            Modifier
                .fillMaxWidth()
                .height(22.dp)
                .background(Brush.verticalGradient(listOf(base, base.copy(alpha = 0f))))
        )
        // Weight 1 takes all leftover height, pinning the second band to the bottom edge.
        androidx.compose.foundation.layout.Spacer(Modifier.weight(1f))
        // The bottom band is the mirror of the top one, turning opaque toward the bottom edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(22.dp)
                .background(Brush.verticalGradient(listOf(base.copy(alpha = 0f), base)))
        )
    }
}
