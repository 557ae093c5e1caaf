/*
 * Shows the membership page: an activity applies the stored theme and hosts a Compose screen that
 * collects membership state from AuthStore and forces a membership refresh when the screen is
 * entered. The membership strings "VIP" and "LIFETIME" pick the badge colors, the status caption,
 * the footnote and the highlighted tier column; any other value is treated as a free account.
 * Payment and code redemption both end by updating membership through AuthStore, and the collected
 * state then recomposes the page. BenefitRow, BenefitCell and BenefitDivider build the comparison
 * table, in which every row shares one column width and one highlight index.
 */
package com.obvovo.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obvovo.medal.MyTimeMark
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi
import kotlinx.coroutines.launch

/** Hosts VipScreen, opened from the weekday/weekend schedule row when the account is not VIP. */
class VipActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so the theme is set before the screen is first composed.
        MyTimeColors.setTheme(ThemeRepository.load(applicationContext))
        // The back action finishes this activity and returns to whatever opened it.
        setContent { MaterialTheme { VipScreen(onBack = ::finish) } }
    }
}

@Composable
fun VipScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Form state is held with remember, so it survives recomposition but is lost on a
    // configuration change.
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    // 从 AuthStore 读取实时会员状态
    val authState by AuthStore.state(context.applicationContext).collectAsState()
    // Every value below is read from the collected state, so a refresh or a saved membership
    // recomposes the page with new values.
    val membership = authState.membership
    val plan = authState.plan
    val expireAt = authState.vipExpireAt

    val displayStatus = statusText(membership, expireAt)
    // These are exact string matches, so a membership value in different case falls through to the
    // free branches.
    val isVip = membership == "VIP"
    val isLifetime = membership == "LIFETIME"

    // The Unit key makes the effect run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        AuthStore.forceRefreshMembership(context.applicationContext, reason = "vip_page")
    }

    MyTimePage(MyTimeColors.pageBackground) {
        GoldenTextAction("‹ 返回", onBack)

        Spacer(Modifier.height(6.dp))

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The badge gets darker gold tones and a double ring for lifetime, lighter gold for
            // VIP, and the dim primary color otherwise.
            MyTimeMark(
                size = 88.dp,
                edge = when {
                    isLifetime -> Color(0xFF6F5A2E)
                    isVip -> Color(0xFF8A6E3C)
                    else -> MyTimeColors.primaryDim
                },
                deep = when {
                    isLifetime -> Color(0xFF5A4823)
                    isVip -> Color(0xFF6F5A2E)
                    else -> MyTimeColors.primaryDim
                },
                doubleRing = isLifetime,
                plate = MyTimeColors.card
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "把时间留给真正重要的事",
                style = MyTimeText.cardTitle.copy(fontSize = 19.sp),
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = displayStatus,
                style = MyTimeText.caption,
                textAlign = TextAlign.Center
            )
        }

        Spacer(Modifier.height(24.dp))

        GoldenCard {
            // ── 标题 ──
            Text(
                text = "会员权益对比",
                style = MyTimeText.cardTitle
            )
            Spacer(Modifier.height(12.dp))

            // 高亮列：FREE=0, MONTHLY=1, ANNUAL=2，永久会员不高亮
            val highlightCol = when {
                // An index of -1 matches no position in a row's values, so a lifetime account sees
                // no highlighted column.
                isLifetime -> -1
                // The indices match the order of values in every row: 0 free, 1 monthly, 2 annual.
                // The branch order decides the result when several conditions hold.
                isVip || plan == "MONTHLY" -> 1
                plan == "ANNUAL" -> 2
                else -> 0
            }
            // Each tier column has this fixed width, and the label column takes whatever width
            // remains.
            val colW = 60.dp

            // Header row
            BenefitRow(
                label = "权益",
                values = listOf("FREE用户", "月度会员", "年度会员"),
                colW = colW, highlightCol = highlightCol, isHeader = true
            )
            BenefitDivider()

            // Each values list must keep the header's tier order, or cells would appear under the
            // wrong tier.
            BenefitRow("App 时间保护", listOf("1 个", "多个", "多个"), colW, highlightCol, false)
            BenefitDivider()

            BenefitRow("高级时间规则", listOf("—", "✓", "✓"), colW, highlightCol, false)
            BenefitDivider()

            BenefitRow("专注与夜间保护", listOf("—", "✓", "✓"), colW, highlightCol, false)
            BenefitDivider()

            BenefitRow("使用期限", listOf("长期免费", "按月", "按年"), colW, highlightCol, false)

            Spacer(Modifier.height(10.dp))

            // The footnote changes only for lifetime accounts.
            val foot = if (isLifetime) "当前方案：永久会员 · 历史权益（不属于当前销售套餐）"
                        else "月度与年度会员权益相同，区别在于计费周期与有效期。"
            Text(
                text = foot,
                style = MyTimeText.caption.copy(fontSize = 11.sp),
                color = MyTimeColors.textSecondary
            )
        }

        // The payment section below refreshes membership in this screen's coroutine scope after a
        // paid callback, and opens SupportActivity with the order number and category when support
        // is requested.
        Spacer(Modifier.height(12.dp))

        // 支付购买区
        PaymentPurchaseSection(
            onPaid = {
                scope.launch { AuthStore.forceRefreshMembership(context.applicationContext, reason = "payment_paid") }
            },
            onSupport = { orderNo, category ->
                context.startActivity(SupportActivity.intent(context, orderNo, category))
            }
        )

        Spacer(Modifier.height(12.dp))

        GoldenCard {
            Text(
                text = "兑换码",
                style = MyTimeText.cardTitle
            )
            Spacer(Modifier.height(8.dp))
            // Input is trimmed on every change, so surrounding spaces are removed as the user
            // types and the blank check sees the trimmed value.
            AuthField(
                label = "输入兑换码",
                value = code,
                onValueChange = { code = it.trim() },
                true
            )
            Spacer(Modifier.height(10.dp))
            PrimaryAction(
                text = if (loading) "兑换中…" else "兑换",
                onClick = {
                    val token = AuthStore.token()
                    if (token == null) {
                        // The login check comes first, so a signed-out user sees this message even
                        // when the field is empty.
                        message = "请先登录后再兑换"
                        return@PrimaryAction
                    }
                    if (code.isBlank()) {
                        message = "请输入兑换码"
                        return@PrimaryAction
                    }
                    if (loading) return@PrimaryAction
                    loading = true
                    scope.launch {
                        // The token and code captured at click time are sent, and a second tap
                        // during the request is dropped by the loading guard above.
                        when (val result = MyTimeApi.redeem(token, code)) {
                            is MyTimeApi.Result.Ok -> {
                                // A successful redemption saves the returned membership, which
                                // updates the collected state and the whole page.
                                AuthStore.saveMembership(context, result.data)
                                message = "兑换成功"
                                // The field is cleared only on success, so after an error the user
                                // can correct the code.
                                code = ""
                            }
                            is MyTimeApi.Result.Err -> {
                                message = result.message
                            }
                        }
                        // The loading flag is reset after either result branch, which brings back
                        // the normal button label.
                        loading = false
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            // Copying the delegated state into a local val allows the smart cast to non-null.
            val msg = message
            if (msg != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = msg,
                    color = if (msg.contains("成功")) {
                        // The color depends on a substring check: text containing "成功" is shown as
                        // positive, and any other message as a warning.
                        MyTimeColors.positive
                    } else {
                        MyTimeColors.warning
                    },
                    fontSize = 13.sp
                )
            }
        }

        Spacer(Modifier.height(80.dp))
    }
}

/**
 * 权益对比单行：
 * - 第 1 列权益标签
 * - 各档位列（highlightCol 高亮列加主题色 + 容器底色）
 */
@Composable
private fun BenefitRow(
    label: String,
    values: List<String>,
    colW: androidx.compose.ui.unit.Dp,
    highlightCol: Int,
    isHeader: Boolean
) {
    // IntrinsicSize.Min makes the row as tall as its tallest child, so the fillMaxHeight label box
    // and cells stretch to one height and the highlight backgrounds line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the label all the width left after the fixed tier columns.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = label,
                color = if (isHeader) MyTimeColors.textSecondary else MyTimeColors.textPrimary,
                style = if (isHeader) MyTimeText.caption.copy(fontSize = 12.sp)
                        else MyTimeText.cardBody.copy(fontSize = 13.sp)
            )
        }
        // A cell is highlighted only when its index equals highlightCol, so at most one cell per
        // row is highlighted.
        values.forEachIndexed { i, v ->
            BenefitCell(
                text = v,
                width = colW,
                highlight = i == highlightCol,
                isHeader = isHeader
            )
        }
    }
}

@Composable
private fun BenefitCell(
    text: String,
    width: androidx.compose.ui.unit.Dp,
    highlight: Boolean,
    isHeader: Boolean
) {
    // The outer box fixes the column width, and its padding insets the highlight background by 2dp
    // at the sides and 5dp at the top and bottom.
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .padding(horizontal = 2.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        // Clipping comes before the background, so the tinted highlight is drawn with rounded
        // corners.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (highlight) MyTimeColors.primary.copy(alpha = 0.07f)
                    else Color.Transparent
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                color = when {
                    // Highlight takes priority over the header and placeholder colors, so the
                    // highlighted header cell is also drawn in the primary color.
                    highlight -> MyTimeColors.primary
                    isHeader -> MyTimeColors.textSecondary
                    // The dash placeholder for a missing benefit is dimmed like header text.
                    text == "—" -> MyTimeColors.textSecondary
                    else -> MyTimeColors.textPrimary
                },
                style = MyTimeText.caption.copy(
                    fontSize = 12.sp,
                    fontWeight = if (highlight || isHeader) FontWeight.Medium else FontWeight.Normal
                ),
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
    }
}

@Composable
private fun BenefitDivider() {
    // The 3dp gaps above and below the 1dp line give each divider 7dp of height in total.
    Spacer(Modifier.height(3.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(MyTimeColors.cardBorder.copy(alpha = 0.5f))
    )
    Spacer(Modifier.height(3.dp))
}

/**
 * The result becomes the two-line caption under the badge, and the newline splits the plan name
 * from its validity.
 */
private fun statusText(membership: String, expireAt: String?): String {
    return when {
        membership == "LIFETIME" -> "永久会员 · 历史权益\n长期有效"
        // expireAt may be null and is passed to formatMembershipDate as it is.
        membership == "VIP" -> "时间会员\n有效期至 ${formatMembershipDate(expireAt)}"
        else -> "FREE用户"
    }
}
