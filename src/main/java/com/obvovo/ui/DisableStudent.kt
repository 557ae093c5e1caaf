/*
 * Ends child use through the ownership store, then records a STUDENT_DISABLED audit entry; if
 * ending throws, no entry is written.
 */
package com.obvovo.ui

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentOwnershipStore
import com.obvovo.student.StudentProtectionAuditStore
import com.obvovo.student.endChildUse

internal suspend fun disableStudent(studentStore: StudentOwnershipStore, auditStore: StudentProtectionAuditStore) {
    endChildUse(studentStore)
    auditStore.record(StudentAuditType.STUDENT_DISABLED)
}
