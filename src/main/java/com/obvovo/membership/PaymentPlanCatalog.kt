/*
 * Holds the fixed payment plans, the method for new purchases, the set of historical payment
 * methods, and user-facing notices about orders in progress.
 */
package com.obvovo.membership

object PaymentPlanCatalog {
    const val defaultPlan = "ANNUAL"
    const val newPurchasePaymentMethod = "WECHAT_QR"
    val historicalPaymentMethods: Set<String> = setOf("WECHAT_QR", "ALIPAY_QR")

    const val processingOrderTitle = "已有一笔订单正在处理中"
    const val otherPlanBlockedNotice = "当前已有一笔订单正在处理中，请等待确认后再购买其他套餐。"
    const val pendingOrderNotice = "你有一笔尚未完成的订单，继续使用原订单即可，无需重复创建。"
    const val duplicatePaymentWarning = "付款信息已提交，请勿重复付款，以免产生重复扣款。"

    val plans: List<PaymentPlanDisplay> = listOf(
        PaymentPlanDisplay(
            key = "MONTHLY",
            title = "月度会员",
            displayPrice = "¥3 / 月",
            note = "按月使用，随时可停"
        ),
        PaymentPlanDisplay(
            key = "ANNUAL",
            title = "年度会员",
            displayPrice = "¥30 / 年",
            note = "长期使用更划算"
        )
    )

    /**
     * Unknown keys are returned as they are, so planTitle("WEEKLY") gives "WEEKLY".
     */
    fun planTitle(key: String): String = plans.firstOrNull { it.key == key }?.title ?: key
}
