/*
 * Immutable audit record; detail defaults to empty when none given.
 */
package com.obvovo.student

data class StudentAuditEvent(
    val type: StudentAuditType,
    val atMs: Long,
    val detail: String = "",
)
