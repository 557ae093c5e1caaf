package com.obvovo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

// The unique execution key is what lets the IGNORE insert drop a repeated event.
@Entity(tableName = "protection_events", indices = [Index(value = ["execution_key"], unique = true)])
data class ProtectionEventEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "event_id")
    val eventId: String = UUID.randomUUID().toString(),
    @ColumnInfo(name = "execution_key")
    val executionKey: String?,
    @ColumnInfo(name = "package_name")
    val packageName: String,
    @ColumnInfo(name = "rule_type")
    val ruleType: String?,
    @ColumnInfo(name = "event_type")
    val eventType: String,
    @ColumnInfo(name = "occurred_at_epoch")
    val occurredAt: Long,
    @ColumnInfo(name = "local_date")
    val localDate: String,
    @ColumnInfo(name = "created_at")
    val recordedAt: Long,
)
