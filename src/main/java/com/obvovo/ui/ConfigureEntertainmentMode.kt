/*
 * Applies an entertainment mode with a daily allowance in seconds, then writes a rule-change entry
 * to the protection audit log.
 */
package com.obvovo.ui

import com.obvovo.student.EntertainmentMode
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentStore
import com.obvovo.student.StudentProtectionAuditStore

internal class ConfigureEntertainmentMode(
    private val entertainmentStore: StudentEntertainmentStore,
    private val mode: EntertainmentMode,
    private val seconds: Long,
    private val auditStore: StudentProtectionAuditStore,
) {
    suspend operator fun invoke() {
        entertainmentStore.configure(mode, seconds)
        // Blocked mode logs a fixed label. Other modes log minutes, using integer division, so 90
        // seconds is logged as 1 minute.
        val detail = if (mode == EntertainmentMode.BLOCKED) "全部阻止" else "每日 ${seconds / 60} 分钟"
        auditStore.record(StudentAuditType.RULE_CHANGED, detail)
    }
}
