/*
 * Keeps one quality record per local calendar day, stored as tab-separated text through a
 * pluggable backend, and grades days for analytics. Every record call goes through mutate, which
 * holds a process-wide lock while it reads all records, finds or creates the day's record for the
 * given zone, applies a flag change, stamps lastObservedAt and writes back the newest maxDays
 * records. assess changes nothing: it turns a stored record, today's date and a spend flag into
 * statuses and reasons. from backs the repository with private SharedPreferences.
 */
package com.obvovo.analytics

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * maxDays caps how many day records survive each write; appVersionCode goes only into records
 * created afterwards.
 */
class DailyDataQualityRepository(
    private val backend: DailyDataQualityBackend,
    private val maxDays: Int = MAX_DAYS,
    private val appVersionCode: Int = 0,
) {
    /**
     * Sorting by the ISO date string gives chronological order for four-digit years; malformed
     * lines are dropped silently.
     */
    @Synchronized
    fun records(): List<DailyDataQualityRecord> =
        decode(backend.read()).sortedBy { it.localDate }

    /**
     * Identity update: creates the day's record if it is missing and otherwise only advances
     * lastObservedAt.
     */
    fun observe(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) = mutate(nowMillis, zone) { it }

    fun recordAccessibilityDisconnect(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) = mutate(nowMillis, zone) {
        // A disconnect also counts as an interruption, so assess reports both reasons.
        it.copy(hadAccessibilityDisconnect = true, hadServiceInterruption = true)
    }

    fun recordServiceInterruption(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) = mutate(nowMillis, zone) { it.copy(hadServiceInterruption = true) }

    fun recordProtectionDisabled(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) = mutate(nowMillis, zone) { it.copy(hadProtectionDisabled = true) }

    fun observeProtectionSet(
        configured: Set<String>,
        effective: Set<String>,
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) {
        // Computed outside the lock; sorting makes set order irrelevant, e.g. configured {b, a}
        // and effective {a} both hash the text a,b|a.
        val fingerprint = fingerprint(configured, effective)
        mutate(nowMillis, zone) { record ->
            when (record.protectionSetFingerprint) {
                /**
                 * The day's first observation only sets a baseline and does not count as a change.
                 */
                null -> record.copy(protectionSetFingerprint = fingerprint)
                fingerprint -> record
                else -> record.copy(
                    hadProtectedSetChange = true,
                    protectionSetFingerprint = fingerprint,
                )
            }
        }
    }

    fun recordWalletZero(
        nowMillis: Long = System.currentTimeMillis(),
        zone: ZoneId = ZoneId.systemDefault(),
    ) = mutate(nowMillis, zone) { it.copy(hadWalletZero = true) }

    /**
     * zone defaults to the record's stored zone, so the day boundary matches the one used when the
     * record was created; ZoneId.of throws on an invalid id.
     */
    fun assess(
        record: DailyDataQualityRecord,
        today: LocalDate,
        hasSpendObserved: Boolean,
        zone: ZoneId = ZoneId.of(record.timezoneId),
    ): DailyDataQualityAssessment {
        val statuses = mutableSetOf<DailyDataQualityStatus>()
        val reasons = mutableSetOf<DailyDataQualityReason>()
        // Both sets drop duplicates, so two flags that map to KNOWN_COVERAGE_GAP give one status
        // but two reasons.
        fun mark(status: DailyDataQualityStatus, reason: DailyDataQualityReason? = null) {
            statuses += status
            if (reason != null) reasons += reason
        }

        if (record.localDate == today.toString()) mark(DailyDataQualityStatus.CURRENT_PARTIAL_DAY)
        if (record.hadAccessibilityDisconnect) mark(
            DailyDataQualityStatus.KNOWN_COVERAGE_GAP,
            DailyDataQualityReason.ACCESSIBILITY_DISCONNECT,
        )
        if (record.hadServiceInterruption) mark(
            DailyDataQualityStatus.KNOWN_COVERAGE_GAP,
            DailyDataQualityReason.SERVICE_INTERRUPTION,
        )
        if (record.hadProtectionDisabled) mark(
            DailyDataQualityStatus.PROTECTION_DISABLED,
            DailyDataQualityReason.PROTECTION_DISABLED,
        )
        if (record.hadProtectedSetChange) mark(
            DailyDataQualityStatus.CONFIGURATION_CHANGED,
            DailyDataQualityReason.PROTECTED_SET_CHANGED,
        )
        if (record.hadWalletZero) mark(
            DailyDataQualityStatus.SUPPLY_CONSTRAINED,
            DailyDataQualityReason.WALLET_ZERO,
        )

        // Midnight of the record's date in zone; a first observation at 00:05 local time is later
        // than this and marks insufficient evidence.
        val dayStart = LocalDate.parse(record.localDate).atStartOfDay(zone).toInstant().toEpochMilli()
        if (record.firstObservedAt > dayStart) mark(
            DailyDataQualityStatus.INSUFFICIENT_EVIDENCE,
            DailyDataQualityReason.FIRST_OBSERVATION_AFTER_DAY_START,
        )
        if (!hasSpendObserved) mark(
            DailyDataQualityStatus.INSUFFICIENT_EVIDENCE,
            DailyDataQualityReason.NO_SPEND_OBSERVED,
        )
        // CANDIDATE applies only to a past day with nothing else marked, so any flag or missing
        // spend rules it out.
        if (record.localDate != today.toString() && statuses.isEmpty()) {
            mark(DailyDataQualityStatus.CANDIDATE)
        }
        return DailyDataQualityAssessment(statuses, reasons)
    }

    private fun mutate(
        nowMillis: Long,
        zone: ZoneId,
        update: (DailyDataQualityRecord) -> DailyDataQualityRecord,
    ) = synchronized(Companion) { runCatching {
        // The day key depends on zone, so one instant can fall on different days in different
        // zones.
        val day = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate().toString()
        val records = records().toMutableList()
        val index = records.indexOfFirst { it.localDate == day }
        val existing = if (index >= 0) records[index] else DailyDataQualityRecord(
            localDate = day,
            firstObservedAt = nowMillis,
            lastObservedAt = nowMillis,
            appVersionCode = appVersionCode,
            timezoneId = zone.id,
            hadAccessibilityDisconnect = false,
            hadServiceInterruption = false,
            hadProtectionDisabled = false,
            hadProtectedSetChange = false,
            hadWalletZero = false,
            protectionSetFingerprint = null,
        )
        // lastObservedAt is stamped after update, so every mutation advances it, including the
        // identity one.
        val updated = update(existing).copy(lastObservedAt = nowMillis)
        if (index >= 0) records[index] = updated else records += updated
        // Sorting before takeLast keeps the newest days; with 121 stored records and maxDays 120,
        // the oldest is dropped.
        backend.write(encode(records.sortedBy { it.localDate }.takeLast(maxDays)))
    } }

    // One record per line, fields separated by tabs.
    private fun encode(records: List<DailyDataQualityRecord>) =
        records.joinToString("\n") { record ->
            listOf(
                record.localDate,
                record.firstObservedAt,
                record.lastObservedAt,
                record.appVersionCode,
                record.timezoneId,
                record.hadAccessibilityDisconnect,
                record.hadServiceInterruption,
                record.hadProtectionDisabled,
                record.hadProtectedSetChange,
                record.hadWalletZero,
                record.protectionSetFingerprint.orEmpty(),
            ).joinToString("\t")
        }

    /**
     * Null input yields no records; a line with fewer than 11 fields or an unparsable number is
     * skipped, extra fields are ignored, and any flag text other than true reads as false.
     */
    private fun decode(raw: String?) = raw.orEmpty()
        .lineSequence()
        .mapNotNull { line -> runCatching {
            val parts = line.split('\t')
            if (parts.size < 11) return@runCatching null
            DailyDataQualityRecord(
                localDate = parts[0],
                firstObservedAt = parts[1].toLong(),
                lastObservedAt = parts[2].toLong(),
                appVersionCode = parts[3].toInt(),
                timezoneId = parts[4],
                hadAccessibilityDisconnect = parts[5].toBoolean(),
                hadServiceInterruption = parts[6].toBoolean(),
                hadProtectionDisabled = parts[7].toBoolean(),
                hadProtectedSetChange = parts[8].toBoolean(),
                hadWalletZero = parts[9].toBoolean(),
                protectionSetFingerprint = parts[10].ifBlank { null },
            )
        }.getOrNull() }
        .toList()

    private fun fingerprint(configured: Set<String>, effective: Set<String>) = sha256(
        (configured.sorted().joinToString(",") + "|" + effective.sorted().joinToString(","))
            .toByteArray(),
    )

    /**
     * Lowercase hex with two characters per byte, 64 in all.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val MAX_DAYS = 120

        /**
         * The version code falls back to 0 if the package lookup fails, and the long value is
         * truncated to Int.
         */
        fun from(context: Context): DailyDataQualityRepository {
            val prefs = context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val versionCode = runCatching {
                PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
            }.getOrDefault(0)
            return DailyDataQualityRepository(object : DailyDataQualityBackend {
                override fun read(): String? = prefs.getString(KEY, null)
                // apply persists asynchronously, so write returns before the data reaches storage.
                override fun write(value: String) { prefs.edit().putString(KEY, value).apply() }
            }, appVersionCode = versionCode)
        }

        private const val PREFS = "daily_data_quality_v1"
        private const val KEY = "records"
    }
}
