/*
 * Shows a swipeable onboarding walkthrough in its own activity and closes it when the user is
 * done. WalkthroughActivity applies the stored theme and hosts WalkthroughScreen, passing finish
 * as the close callback. The screen pages through the file-level pages list with a
 * HorizontalPager. The pager's current page decides which indicator dot is enlarged and whether
 * the bottom button advances or closes. Both the skip link and the button on the last page call
 * onClose, so either one ends the activity.
 */
package com.obvovo.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * The pager's page count, the last-page check and the dot row are all derived from this list, so
 * adding or removing an entry updates all three without other edits.
 */
private val pages = listOf(
    WalkthroughPage(
        "01 · 是什么",
        "重新拥有自己的时间",
        "MyTime 是一个装在你手机里的时间规则执行器。你把最重要的时间留给现实生活，它替你守住。",
    ),
    WalkthroughPage(
        "02 · 时间账户",
        "时间，本来就是你的。",
        "每个人都有一个 Personal Time Account。里面存的是以分钟计的可用时间——不是积分，不是虚拟币，就是你自己的时间。",
    ),
    WalkthroughPage(
        "03 · 赚",
        "现实活动，换来可用时间",
        "专注、学习、运动、阅读——完成一段真实的投入，账户里就会多出对应的可用时间。时间是赚来的，不是签到送来的。",
    ),
    WalkthroughPage(
        "04 · 花",
        "刷受保护的 App，就要花时间",
        "你提前选定哪些 App 需要保护。进入它们，可用时间开始消耗——花的是你自己赚来的时间。",
    ),
    WalkthroughPage(
        "05 · 保护",
        "时间用完，规则接管",
        "可用时间到 0 时，MyTime 按你提前定好的规则执行。不吵不骂，只是坚定地执行昨天的你做的决定。",
    ),
    WalkthroughPage(
        "06 · 提醒",
        "把想做的事带回现实",
        "取快递、读 30 分钟书、早点睡——写下提醒，到点 MyTime 会通知你。规则管住手机，提醒把你还给生活。",
    ),
    WalkthroughPage(
        "07 · 看见",
        "看见时间去了哪里",
        "每天花在受保护 App 上的时间、投注在现实活动里的时间，都安安静静记着账。看见，是改变的第一步。",
    ),
    WalkthroughPage(
        "08 · 开始",
        "规则是你自己定的",
        "我只是替昨天清醒的你，执行今天的约定。现在，去定你的第一条规则吧。",
    ),
)

/** Hosts WalkthroughScreen, opened from the About page's "1 分钟了解 MyTime". */
class WalkthroughActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent so that composables reading MyTimeColors get the stored
        // theme from the first frame.
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        // Passing ::finish as onClose means skipping or finishing just pops this activity off the
        // stack.
        setContent { MaterialTheme { WalkthroughScreen(onClose = ::finish) } }
    }
}

@Composable
fun WalkthroughScreen(onClose: () -> Unit) {
    // The page count is given as a lambda, which the pager calls whenever it needs the current
    // size.
    val pagerState = rememberPagerState(pageCount = { pages.size })
    val scope = rememberCoroutineScope()
    // This is recomputed on every recomposition as currentPage changes. With eight pages lastIndex
    // is 7, so it is true only while index 7 is showing.
    val last = pagerState.currentPage == pages.lastIndex
    MyTimePage(MyTimeColors.pageBackground, scrollable = false) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the caption take the spare width, which pushes the skip link to the
            // right edge.
            Text("1 分钟了解 MyTime", style = MyTimeText.caption, modifier = Modifier.weight(1f))
            Text("跳过", color = MyTimeColors.textSecondary, modifier = Modifier.clickable { onClose() })
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives the pager all the height left after the header, spacers, dots and
        // button.
        HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { i ->
            val p = pages[i]
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MyTimeColors.cardSurface, MyTimeShapes.card),
                verticalArrangement = Arrangement.Center,
            ) {
                Spacer(Modifier.height(28.dp))
                // fillMaxSize with centred content places the text block in the middle of the card
                // area below the 28dp spacer.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 28.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(p.kicker,
                            style = MyTimeText.overline, color = MyTimeColors.primaryLight)
                        Text(p.title, style = MyTimeText.title)
                        Spacer(Modifier.height(4.dp))
                        // Only the line height is overridden here; the rest of the body style is
                        // copied unchanged.
                        Text(p.body,
                            style = MyTimeText.body.copy(lineHeight = 24.sp),
                            color = MyTimeColors.textSecondary)
                    }
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            for (i in pages.indices) {
                // Padding is applied before size, so each dot keeps a 4dp gap on both sides
                // whether it is 8dp or 6dp.
                val active = i == pagerState.currentPage
                Box(
                    modifier = Modifier
                        .padding(horizontal = 4.dp)
                        .size(if (active) 8.dp else 6.dp)
                        .background(
                            if (active) MyTimeColors.primary else MyTimeColors.cardBorder,
                            CircleShape,
                        ),
                )
            }
        }
        Spacer(Modifier.height(18.dp))
        // animateScrollToPage suspends, so it runs in the composition-bound scope. For example, a
        // tap on index 2 animates to index 3. The last page closes instead of scrolling, so
        // currentPage + 1 never passes lastIndex.
        GoldenPillButton(
            if (last) "开始使用" else "下一页",
            onClick = {
                if (last) onClose()
                else scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // This spacer keeps the button away from the bottom edge.
        Spacer(Modifier.height(28.dp))
    }
}
