/*
 * Folds student health, entertainment setup, strict mode and removal-protection health into one
 * parent summary in a single pass with no state. Two attention signals are derived first, and
 * every other field is chosen from them: overall status, action, headline, subline,
 * strong-protection row and safety line. Changing either derivation therefore shifts the whole
 * card consistently.
 */
package com.obvovo.student

import com.obvovo.removal.RemovalProtectionHealth

object StudentParentSummaryProjection {

    fun summarize(
        studentHealth: StudentHealth,
        entertainmentConfigured: Boolean,
        strictEnabled: Boolean,
        removalHealth: RemovalProtectionHealth,
    ): StudentParentSummary {
        // Removal health only counts when strict mode is on, so with strict off an unhealthy
        // removal state raises no attention.
        val strongAttention = strictEnabled && removalHealth != RemovalProtectionHealth.HEALTHY
        val statusAttention = studentHealth.status == StudentHealthStatus.ATTENTION

        val overall = when {
            !statusAttention && !strongAttention -> StudentParentOverallStatus.HEALTHY
            else -> StudentParentOverallStatus.ATTENTION
        }

        // Counts the raised signals for the subline: both raised gives 2, and overall ATTENTION
        // guarantees at least 1.
        val attentionCount = listOf(statusAttention, strongAttention).count { it }
        val action = when (overall) {
            StudentParentOverallStatus.HEALTHY -> StudentParentSummaryAction.MANAGE
            else -> StudentParentSummaryAction.REVIEW
        }

        // The entertainment row never flags attention; it only reports whether rules are
        // configured.
        val entertainmentRow = StudentParentStatusRow(
            label = "娱乐规则",
            value = if (entertainmentConfigured) "已设置" else "未设置",
            attention = false,
        )

        // Strict-off is checked first, and strongAttention implies strict is on, so the two
        // branches never overlap.
        val strongRow = when {
            !strictEnabled -> StudentParentStatusRow(
                label = "强保护",
                value = "未开启",
                attention = false,
            )
            strongAttention -> StudentParentStatusRow(
                label = "强保护",
                value = "需要处理",
                attention = true,
            )
            else -> StudentParentStatusRow(
                label = "强保护",
                value = "已开启",
                attention = false,
            )
        }

        val headline = when (overall) {
            StudentParentOverallStatus.HEALTHY -> "保护正常"
            else -> "保护需要处理"
        }
        val subline = when (overall) {
            StudentParentOverallStatus.HEALTHY -> "孩子的规则正在执行"
            else ->
                "有 $attentionCount 项保护设置需要检查"
        }
        // Uses the same branch order as the strong-protection row, so the row and the safety line
        // always agree.
        val safetyLine = when {
            !strictEnabled ->
                "强保护未开启。开启后可以提高修改规则或移除 MyTime 的难度。"
            strongAttention ->
                "强保护需要处理：有保护能力未正常运行。"
            else ->
                "强保护已开启，防止孩子轻易修改规则、关闭保护或移除 MyTime。"
        }

        return StudentParentSummary(
            overallStatus = overall,
            headline = headline,
            subline = subline,
            entertainmentRow = entertainmentRow,
            strongProtectionRow = strongRow,
            action = action,
            safetySummaryLine = safetyLine,
        )
    }
}
