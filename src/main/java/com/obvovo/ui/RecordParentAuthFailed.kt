/*
 * Audits a failed parent authentication: a positive lock is logged in whole seconds, 2500 ms
 * giving 2s, otherwise the remaining attempts.
 */
package com.obvovo.ui

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentProtectionAuditStore

suspend fun recordParentAuthFailed(auditStore: StudentProtectionAuditStore, lockedMs: Long, remaining: Int) {
    auditStore.record(
        StudentAuditType.PARENT_AUTH_FAILED,
        if (lockedMs > 0) "锁定 ${lockedMs / 1000}s" else "剩余 ${remaining} 次"
    )
}
