/*
 * Lists the two VIP plans in display order, monthly first, each with fixed price text.
 */
package com.obvovo.membership

object VipPlans {
    val priceMonthly: String = "¥3/月"
    val priceYearly: String = "¥30/年"

    val all: List<VipPlan> = listOf(
        VipPlan("monthly", "月度会员", priceMonthly, "按月使用，随时可停"),
        VipPlan("yearly", "年度会员", priceYearly, "长期使用更划算")
    )
}
