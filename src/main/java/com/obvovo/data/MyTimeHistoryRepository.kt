/*
 * Moves legacy block records from shared preferences into Room once, and turns protection events
 * and wallet entries into Room rows. Every public method returns at once and queues its work on
 * the io thread, so database work runs one task at a time, in call order, off the caller's thread.
 * Each task is wrapped in runCatching, so a failed parse or insert ends only that task and is not
 * reported to the caller.
 */
package com.obvovo.data

import android.content.Context
import com.obvovo.timeeconomy.WalletEntry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** 在单线程后台执行器上写入 Room 历史库。 */
object MyTimeHistoryRepository {
    /**
     * The done flag is kept in a prefs file of its own, apart from the legacy event data.
     */
    private const val ANALYTICS_PREFS = "protection_analytics"
    private const val ANALYTICS_EVENTS = "block_executed_v1"
    private const val ANALYTICS_MIGRATED = "analytics_v1_migrated"
    private const val MIGRATION_PREFS = "mytime_room_migration"

    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "mytime-room-io")
    }

    /**
     * Reads the legacy newline-separated event text and inserts one BLOCK_EXECUTED row per valid
     * line, taking the date as written rather than recomputing it from the time.
     */
    fun migrateLegacyAnalytics(context: Context) {
        io.execute {
            runCatching {
                val app = context.applicationContext
                val migration = app.getSharedPreferences(MIGRATION_PREFS, Context.MODE_PRIVATE)
                if (migration.getBoolean(ANALYTICS_MIGRATED, false)) return@execute
                val raw = app.getSharedPreferences(ANALYTICS_PREFS, Context.MODE_PRIVATE)
                    .getString(ANALYTICS_EVENTS, "")
                    .orEmpty()
                val db = MyTimeDatabase.get(app)
                raw.lineSequence().forEach { line ->
                    val parts = line.split('|')
                    // Only lines of three or four pipe-separated fields are used, so an empty
                    // source, which yields one empty line, inserts nothing; a bad time, date or
                    // blank package skips just that line.
                    if (parts.size in 3..4) {
                        val occurredAt = parts[0].toLongOrNull() ?: return@forEach
                        val localDate = parts[1].takeIfIsoDate() ?: return@forEach
                        val pkg = parts[2].takeIf { it.isNotBlank() } ?: return@forEach
                        val rawKey = parts.getOrNull(3)?.takeIf { it.isNotBlank() }
                        // A three-field line gets a key built from its own fields, so a line T|D|P
                        // is keyed as T|D|P, with D in normalized form.
                        val executionKey = rawKey ?: "$occurredAt|$localDate|$pkg"
                        db.protectionEvents().insert(
                            ProtectionEventEntity(
                                executionKey = executionKey,
                                packageName = pkg,
                                ruleType = rawKey,
                                eventType = "BLOCK_EXECUTED",
                                occurredAt = occurredAt,
                                localDate = localDate,
                                recordedAt = occurredAt
                            )
                        )
                    }
                }
                // Reached only when every line was processed without an exception; a failed insert
                // leaves the flag false, so the whole migration runs again on the next call.
                migration.edit().putBoolean(ANALYTICS_MIGRATED, true).apply()
            }
        }
    }

    /**
     * Queues one BLOCK_EXECUTED row whose localDate is the day of occurredAt in the system default
     * zone.
     */
    fun recordProtection(context: Context, packageName: String, executionKey: String?, occurredAt: Long) {
        // 没有 executionKey 时用包名与发生时间拼出去重键
        val dedupeKey = executionKey ?: "$packageName|$occurredAt"
        // The key and the date are fixed by the call, but recordedAt is read when the worker runs.
        io.execute {
            runCatching {
                MyTimeDatabase.get(context).protectionEvents().insert(
                    ProtectionEventEntity(
                        executionKey = dedupeKey,
                        packageName = packageName,
                        ruleType = executionKey,
                        eventType = "BLOCK_EXECUTED",
                        occurredAt = occurredAt,
                        localDate = Instant.ofEpochMilli(occurredAt)
                            .atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                        recordedAt = System.currentTimeMillis()
                    )
                )
            }
        }
    }

    /**
     * Copies one wallet entry into a ledger row; a null metadata leaves the package, earn type and
     * session columns null and sets metadataVersion to 0.
     */
    fun recordWallet(context: Context, entry: WalletEntry) {
        io.execute {
            runCatching {
                val metadata = entry.metadata
                MyTimeDatabase.get(context).walletLedger().insert(
                    WalletLedgerEntity(
                        clientId = entry.id,
                        type = entry.type.name,
                        amountSeconds = entry.amountSeconds,
                        timestamp = entry.timestamp,
                        balanceAfter = entry.balanceAfter,
                        source = entry.source,
                        referenceId = entry.referenceId,
                        packageName = metadata?.packageName,
                        earnType = metadata?.earnType,
                        sessionStartedAt = metadata?.sessionStartedAt,
                        sessionEndedAt = metadata?.sessionEndedAt,
                        recordedAt = System.currentTimeMillis(),
                        metadataVersion = metadata?.metadataVersion ?: 0
                    )
                )
            }
        }
    }

    /**
     * Returns null for text LocalDate.parse rejects, such as a blank field, so the caller skips
     * that line.
     */
    private fun String.takeIfIsoDate(): String? {
        // 只接受能被 LocalDate.parse 解析的日期，返回规范化后的日期字符串
        return runCatching { LocalDate.parse(this) }.getOrNull()?.toString()
    }
}
