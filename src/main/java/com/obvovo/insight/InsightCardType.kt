/*
 * Lists the six kinds of insight card that an InsightCard can carry.
 */
package com.obvovo.insight

enum class InsightCardType {
    DATA_COMPLETENESS,
    TIME_REINVESTMENT,
    EARN_SPEND_CONVERSION,
    BEHAVIOR_PATTERN,
    EARN_CATEGORY_CONTRIBUTION,
    SPEND_CONCENTRATION
}
