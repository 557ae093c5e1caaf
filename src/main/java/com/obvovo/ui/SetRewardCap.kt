/*
 * Stores the study-reward cap in seconds and logs a rule-change audit entry.
 */
package com.obvovo.ui

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentStore
import com.obvovo.student.StudentProtectionAuditStore

internal class SetRewardCap(
    private val entertainmentStore: StudentEntertainmentStore,
    private val capSeconds: Long,
    private val auditStore: StudentProtectionAuditStore,
) {
    suspend operator fun invoke() {
        entertainmentStore.setRewardCap(capSeconds)
        // Minutes are truncated by integer division, so a 150-second cap is logged as 2 minutes.
        auditStore.record(StudentAuditType.RULE_CHANGED, "学习奖励上限 ${capSeconds / 60} 分钟")
    }
}
