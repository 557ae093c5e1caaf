/*
 * Grants a temporary allowance, then records a TEMP_ALLOW audit entry.
 */
package com.obvovo.ui

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentStore
import com.obvovo.student.StudentProtectionAuditStore

suspend fun grantTempAllowWithAudit(entertainmentStore: StudentEntertainmentStore, seconds: Long, auditStore: StudentProtectionAuditStore) {
    entertainmentStore.grantTempAllow(seconds)
    // Minutes use integer division, so 90 seconds records +1 and 59 records +0.
    auditStore.record(StudentAuditType.TEMP_ALLOW, "+${seconds / 60} 分钟")
}
