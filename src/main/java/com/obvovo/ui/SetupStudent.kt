/*
 * Sets up the student with the given PIN, then records STUDENT_ENABLED; if setup throws, the audit
 * entry is skipped.
 */
package com.obvovo.ui

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentOwnershipStore
import com.obvovo.student.StudentProtectionAuditStore

internal suspend fun setupStudent(studentStore: StudentOwnershipStore, pin: String, auditStore: StudentProtectionAuditStore) {
    studentStore.setupStudent(pin)
    auditStore.record(StudentAuditType.STUDENT_ENABLED)
}
