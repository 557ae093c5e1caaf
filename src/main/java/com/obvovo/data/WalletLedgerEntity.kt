package com.obvovo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room mirror of one WalletEntry; client_id is the entry id, unique so a repeated insert is
 * ignored. metadata_version is 0 when the entry had no session metadata.
 */
@Entity(tableName = "wallet_ledger", indices = [Index(value = ["client_id"], unique = true)])
data class WalletLedgerEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    val id: Long = 0,
    @ColumnInfo(name = "client_id")
    val clientId: String,
    @ColumnInfo(name = "type")
    val type: String,
    @ColumnInfo(name = "amount_seconds")
    val amountSeconds: Long,
    @ColumnInfo(name = "timestamp")
    val timestamp: Long,
    @ColumnInfo(name = "balance_after")
    val balanceAfter: Long,
    @ColumnInfo(name = "source")
    val source: String,
    @ColumnInfo(name = "reference_id")
    val referenceId: String,
    @ColumnInfo(name = "package_name")
    val packageName: String?,
    @ColumnInfo(name = "earn_type")
    val earnType: String?,
    @ColumnInfo(name = "session_started_at")
    val sessionStartedAt: Long?,
    @ColumnInfo(name = "session_ended_at")
    val sessionEndedAt: Long?,
    @ColumnInfo(name = "recorded_at")
    val recordedAt: Long,
    @ColumnInfo(name = "metadata_version")
    val metadataVersion: Int,
)
