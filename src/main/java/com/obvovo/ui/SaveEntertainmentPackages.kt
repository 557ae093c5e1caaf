/*
 * Saves the chosen set of entertainment package names and logs a rule-change audit entry with
 * their count.
 */
package com.obvovo.ui

import com.obvovo.student.StudentAuditType
import com.obvovo.student.StudentEntertainmentStore
import com.obvovo.student.StudentProtectionAuditStore

internal class SaveEntertainmentPackages(
    private val entertainmentStore: StudentEntertainmentStore,
    private val picked: Set<String>,
    private val auditStore: StudentProtectionAuditStore,
) {
    suspend operator fun invoke() {
        entertainmentStore.setEntertainmentPackages(picked)
        // The count comes from a Set, so it holds no duplicates. An empty selection logs zero
        // apps.
        auditStore.record(StudentAuditType.RULE_CHANGED, "娱乐 App ${picked.size} 个")
    }
}
