/*
 * Asks the removal controller to disable strict protection, then records the request in the
 * protection audit log.
 */
package com.obvovo.ui

import com.obvovo.removal.RemovalProtectionController
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentProtectionAuditStore

internal class RequestRemovalProtectionDisable(
    private val removalController: RemovalProtectionController,
    private val auditStore: StudentProtectionAuditStore,
) {
    suspend operator fun invoke() {
        // If this call throws, the audit entry below is never written.
        removalController.requestDisableStrict()
        auditStore.record(StudentAuditType.PARENT_AUTH_SUCCESS, "请求解除强保护")
    }
}
