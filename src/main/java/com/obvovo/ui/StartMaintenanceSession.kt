/*
 * Starts a maintenance session with a granted parent authorization, then records a
 * PARENT_AUTH_SUCCESS audit entry with a fixed label; if the start throws, nothing is audited.
 */
package com.obvovo.ui

import com.obvovo.removal.ParentAuthorization
import com.obvovo.removal.RemovalProtectionController
import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentProtectionAuditStore

internal suspend fun startMaintenanceSession(
    removalController: RemovalProtectionController,
    auditStore: StudentProtectionAuditStore,
) {
    removalController.startMaintenanceSession(ParentAuthorization.granted())
    auditStore.record(StudentAuditType.PARENT_AUTH_SUCCESS, "家长维护")
}
