/*
 * Keeps student-protection audit events as one encoded string under a single preferences key. The
 * events flow and snapshot both decode that string; record decodes, checks for a duplicate,
 * appends and re-encodes within one edit; clear removes the key.
 */
package com.obvovo.student

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * 把学生保护相关的审计事件写进 DataStore，并提供读取与清空。
 */
class StudentProtectionAuditStore(private val dataStore: DataStore<Preferences>) {

    val events: Flow<List<StudentAuditEvent>> = dataStore.data.map { prefs ->
        StudentAuditLog.decode(prefs[StudentAuditKeys.AUDIT_LOG] ?: "")
    }

    suspend fun snapshot(): List<StudentAuditEvent> {
        val prefs = dataStore.data.first()
        return StudentAuditLog.decode(prefs[StudentAuditKeys.AUDIT_LOG] ?: "")
    }

    suspend fun record(
        type: StudentAuditType,
        detail: String = "",
        atMs: Long = System.currentTimeMillis(),
        dedupeMs: Long = 5_000L,
    ) {
        // Decoding, the duplicate check and the write share one edit transaction, so concurrent
        // record calls run one after another and cannot drop each other's events.
        dataStore.edit { prefs ->
            val current = StudentAuditLog.decode(prefs[StudentAuditKeys.AUDIT_LOG] ?: "")
            if (StudentAuditLog.isDuplicate(current, type, atMs, dedupeMs)) return@edit
            val next = StudentAuditLog.append(current, StudentAuditEvent(type, atMs, detail))
            prefs[StudentAuditKeys.AUDIT_LOG] = StudentAuditLog.encode(next)
        }
    }

    suspend fun clear() {
        dataStore.edit { it.remove(StudentAuditKeys.AUDIT_LOG) }
    }
}
