package com.obvovo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "protection_events")
data class ProtectionEventEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "event_id")
    val event_id: String,
    @ColumnInfo(name = "execution_key")
    val execution_key: String?,
    @ColumnInfo(name = "package_name")
    val package_name: String,
    @ColumnInfo(name = "event_type")
    val event_type: String,
    @ColumnInfo(name = "occurred_at_epoch")
    val occurred_at_epoch: Long,
    @ColumnInfo(name = "local_date")
    val local_date: String,
    @ColumnInfo(name = "created_at")
    val created_at: Long,
)
