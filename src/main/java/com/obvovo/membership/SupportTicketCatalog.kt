/*
 * Defines the support ticket categories and fixed Chinese UI text for two entry points, payment
 * and general help. Callers pick a category list by Entry, map a stored key back to its label,
 * check a description before submitting, and turn a status code into display text. allCategories
 * merges both lists and keeps only the first OTHER, so a key lookup searches one list.
 */
package com.obvovo.membership

/**
 * 工单类型与文案配置。
 */
object SupportTicketCatalog {

    /**
     * Both bounds are inclusive and are checked against the trimmed text; the messages in
     * validateDescription repeat these numbers.
     */
    const val DESCRIPTION_MIN = 4
    const val DESCRIPTION_MAX = 1000

    const val REPLY_PROMISE = "我们会在 24 小时内回复，请耐心等待。"
    const val SENSITIVE_HINT = "请勿填写密码、验证码等敏感信息。"
    const val REFUND_NOTICE = "退款申请提交后，我们会核实订单并进行处理。"
    const val ORDER_LINKED_HINT = "已自动关联这笔订单，无需手动填写订单号。"

    /** 支付入口工单类型 */
    val paymentCategories: List<TicketCategoryOption> = listOf(
        TicketCategoryOption("PAYMENT_ISSUE", "支付问题"),
        TicketCategoryOption("DUPLICATE_PAYMENT", "重复付款"),
        TicketCategoryOption("MEMBERSHIP_NOT_CREDITED", "会员未到账"),
        TicketCategoryOption("REFUND_REQUEST", "退款申请"),
        TicketCategoryOption("OTHER", "其他问题")
    )

    /** 通用帮助入口工单类型 */
    val generalCategories: List<TicketCategoryOption> = listOf(
        TicketCategoryOption("PAYMENT_MEMBERSHIP", "支付与会员"),
        TicketCategoryOption("ACCOUNT_ISSUE", "账号问题"),
        TicketCategoryOption("TIME_PROTECTION", "时间保护"),
        TicketCategoryOption("FEATURE_ISSUE", "功能问题"),
        TicketCategoryOption("OTHER", "其他问题")
    )

    /** 两个入口的全部类型，按 key 去重 */
    val allCategories: List<TicketCategoryOption> =
        (paymentCategories + generalCategories).distinctBy { it.key }

    /**
     * Built from allCategories, so it holds nine keys, with OTHER only once.
     */
    val allowedKeys: Set<String> = allCategories.map { it.key }.toSet()

    enum class Entry { PAYMENT, GENERAL }

    fun categoriesFor(entry: Entry): List<TicketCategoryOption> = when (entry) {
        Entry.PAYMENT -> paymentCategories
        Entry.GENERAL -> generalCategories
    }

    /**
     * An unknown key falls back to the key itself, so an unlisted key is shown as-is instead of
     * failing.
     */
    fun labelOf(key: String): String =
        allCategories.firstOrNull { it.key == key }?.label ?: key

    /** 校验描述，返回错误文案；null 表示通过 */
    fun validateDescription(text: String): String? {
        // Example: "  ab  " trims to length 2, which is below 4, so the minimum-length message is
        // returned.
        val trimmed = text.trim()
        if (trimmed.length < DESCRIPTION_MIN) return "问题说明至少 4 个字"
        if (trimmed.length > DESCRIPTION_MAX) return "问题说明不能超过 1000 个字"
        return null
    }

    /**
     * An unrecognized status code is shown unchanged.
     */
    fun statusText(status: String): String = when (status) {
        "OPEN" -> "待处理"
        "PROCESSING" -> "处理中"
        "RESOLVED" -> "已处理"
        "CLOSED" -> "已关闭"
        else -> status
    }
}

/** One selectable ticket category: the key sent to the server and its label. */
data class TicketCategoryOption(val key: String, val label: String)
