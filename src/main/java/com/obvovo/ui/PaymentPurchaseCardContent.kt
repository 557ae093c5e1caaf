/*
 * Renders a purchase card with the plan choices, a fixed WeChat Pay row, a confirm button, a
 * status message and a support link. The confirm handler checks for a login token and a usable
 * WECHAT_QR method in the loaded config, then hands off to createQr. createQr creates the order on
 * the caller's coroutine scope and writes results back through lambdas that wrap the caller's
 * state holders. All state is owned by the caller and only read or written here. The creating flag
 * is set before the launch and cleared when the coroutine ends, so it acts as both the in-flight
 * guard and the button's enabled flag.
 */
package com.obvovo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obvovo.membership.PaymentPlanCatalog
import com.obvovo.net.AuthStore
import com.obvovo.net.MyTimeApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the order request in a coroutine on the given scope and reports each outcome through the
 * callback lambdas instead of returning a value.
 */
private fun createQr(
    token: String,
    method: MyTimeApi.PaymentMethod,
    plan: String,
    activeNoticeVal: String?,
    order: (MyTimeApi.PaymentOrder?) -> Unit,
    scope: CoroutineScope,
    qrBytes: (ByteArray?) -> Unit,
    message: (String?) -> Unit,
    lastRefresh: (Long) -> Unit,
    onMembershipChanged: () -> Unit,
    records: (List<MyTimeApi.PaymentOrder>) -> Unit,
    paymentConfig: MyTimeApi.PaymentConfig?,
    creating: (Boolean) -> Unit,
) {
    scope.launch {
        // Any exception thrown by createQrOrder is captured here and sent to the onFailure branch,
        // so it never escapes the coroutine.
        runCatching { MyTimeApi.createQrOrder(token, plan, method.method) }
            .onSuccess {
                order(it)
                // If the method has no qrImageUrl, or the image can't be fetched, the stored image
                // is cleared to null.
                qrBytes(
                    method.qrImageUrl?.let { path -> runCatching { MyTimeApi.downloadPrivateFile(token, path) }.getOrNull() }
                )
                // The notice text is the value captured when the button was clicked, so a change
                // to activeNotice during the request is not reflected here.
                message(
                    if (activeNoticeVal == null) "订单已创建，请使用微信扫码并完成支付。"
                    else "当前会员尚未到期；支付成功后将于 $activeNoticeVal 后生效。"
                )
                // The refresh timestamp is recorded only when the order was created; a failed
                // attempt leaves it unchanged.
                lastRefresh(System.currentTimeMillis())
            }
            .onFailure { message(it.message ?: "创建订单失败") }
        // This runs after both the success and the failure branch, so the button is re-enabled
        // whichever way the request ends.
        creating(false)
    }
}

@Composable
internal fun ColumnScope.PaymentPurchaseCardContent(
    scope: CoroutineScope,
    onMembershipChanged: () -> Unit,
    onOpenSupport: (String?, String) -> Unit,
    selectedPlan: MutableState<String>,
    creating: MutableState<Boolean>,
    config: MutableState<MyTimeApi.PaymentConfig?>,
    message: MutableState<String?>,
    activeNotice: MutableState<String?>,
    order: MutableState<MyTimeApi.PaymentOrder?>,
    qrBytes: MutableState<ByteArray?>,
    lastRefresh: MutableLongState,
    records: MutableState<List<MyTimeApi.PaymentOrder>>,
) {
    Text("选择套餐", style = MyTimeText.cardTitle)
    Spacer(Modifier.height(10.dp))

    // 套餐选择
    PaymentPlanCatalog.plans.forEachIndexed { index, display ->
        if (index > 0) Spacer(Modifier.height(8.dp))
        // A plan is shown as selected when its key equals selectedPlan; tapping writes that key,
        // and the next recomposition moves the highlight.
        PlanChoice(
            display.title,
            display.displayPrice,
            display.note,
            selectedPlan.value == display.key,
            { selectedPlan.value = display.key },
        )
    }
    Spacer(Modifier.height(14.dp))

    // 支付方式卡片
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "微",
            modifier = Modifier
                .size(30.dp)
                .background(Color(0xFF07C160), CircleShape)
                .padding(6.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.size(9.dp))
        Column {
            Text("微信支付", style = MyTimeText.cardBody.copy(fontWeight = FontWeight.Medium))
            Text("个人收款码 · 人工确认到账", style = MyTimeText.caption)
        }
    }
    Spacer(Modifier.height(14.dp))

    GoldenPillButton(
        if (creating.value) "正在创建订单…" else "确认购买",
        {
            // The login check comes before the method check, so a signed-out user is told to log
            // in even when no QR method is configured.
            val token = AuthStore.token()
            // 只支持微信收款码方式
            val qr = config.value?.methods?.firstOrNull { it.method == "WECHAT_QR" }
            if (token == null) {
                message.value = "请先登录"
            } else if (qr?.available == true && qr.qrImageUrl != null) {
                // 防止重复提交
                if (!creating.value) {
                    // The flag is set synchronously before the coroutine starts, so a second tap
                    // before recomposition is stopped by the guard above.
                    creating.value = true
                    // Clearing the message hides the previous status line until createQr writes a
                    // new one.
                    message.value = null
                    createQr(
                        token,
                        qr,
                        selectedPlan.value,
                        activeNotice.value,
                        { order.value = it },
                        scope,
                        { qrBytes.value = it },
                        { message.value = it },
                        { lastRefresh.longValue = it },
                        onMembershipChanged,
                        { records.value = it },
                        config.value,
                        { creating.value = it },
                    )
                }
            } else {
                message.value = "微信收款码尚未配置"
            }
        },
        Modifier.fillMaxWidth(),
        enabled = !creating.value,
    )

    // The status line appears only while message is non-null.
    message.value?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = MyTimeColors.warning, style = MyTimeText.caption)
    }
    Spacer(Modifier.height(4.dp))

    // Opens the support flow with no first argument and a fixed payment-issue category.
    GoldenTextAction("支付遇到问题？提交工单", { onOpenSupport(null, "PAYMENT_ISSUE") })
}
