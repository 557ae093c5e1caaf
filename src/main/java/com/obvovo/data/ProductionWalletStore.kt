/*
 * Stores the time wallet, daily limits, blocking rules, focus and night settings, the wallet
 * ledger and the running earn session in one Preferences DataStore. Structured values are kept as
 * JSON strings or pipe-delimited lines inside string keys. A coroutine started at construction
 * copies every DataStore emission into the mirror state flow and sets loaded after the first one.
 * snapshot and the blocking checks read that copy, while loadWallet, entries and the session load
 * read DataStore directly. Writes block the calling thread on the IO dispatcher until committed,
 * and snapshot, loadWallet and the debug reset first reset the daily counters when the stored date
 * is not today.
 */
package com.obvovo.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore

import com.obvovo.BuildConfig
import com.obvovo.activity.ActivityActorType
import com.obvovo.analytics.DailyDataQualityRepository
import com.obvovo.data.MyTimePreferences.DAILY_RULE_TYPE
import com.obvovo.data.MyTimePreferences.ECONOMY_DATE
import com.obvovo.data.MyTimePreferences.FOCUS_SESSION
import com.obvovo.data.MyTimePreferences.MAX_AVAILABLE_MINUTES
import com.obvovo.data.MyTimePreferences.NIGHT_PROTECTION
import com.obvovo.data.MyTimePreferences.PROTECTED_PACKAGES
import com.obvovo.data.MyTimePreferences.RUNNING_EARN_SESSION
import com.obvovo.data.MyTimePreferences.TIME_WINDOW_RULES
import com.obvovo.data.MyTimePreferences.WALLET_AVAILABLE
import com.obvovo.data.MyTimePreferences.WALLET_EARNED_TODAY
import com.obvovo.data.MyTimePreferences.WALLET_LAST_RESET_AT
import com.obvovo.data.MyTimePreferences.WALLET_LEDGER
import com.obvovo.data.MyTimePreferences.WALLET_SPENT_TODAY
import com.obvovo.data.MyTimePreferences.WEEKDAY_LIMIT_MINUTES
import com.obvovo.data.MyTimePreferences.WEEKEND_LIMIT_MINUTES
import com.obvovo.earn.EarnActivityType
import com.obvovo.earn.EarnSession
import com.obvovo.earn.EarnSessionStatus
import com.obvovo.product.ProtectionConfiguredMemory
import com.obvovo.timeeconomy.DailyRuleType
import com.obvovo.timeeconomy.DailyTimeRule
import com.obvovo.timeeconomy.FocusSession
import com.obvovo.timeeconomy.NightProtection
import com.obvovo.timeeconomy.SessionMetadata
import com.obvovo.timeeconomy.TimeEconomyPolicy
import com.obvovo.timeeconomy.TimeRangeConfidence
import com.obvovo.timeeconomy.TimeWallet
import com.obvovo.timeeconomy.TimeWindowRule
import com.obvovo.timeeconomy.TimeWindowWeekday
import com.obvovo.timeeconomy.WalletEntry
import com.obvovo.timeeconomy.WalletEntryType
import com.obvovo.timeeconomy.WalletLedgerStore
import com.obvovo.timeeconomy.blocks

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate keeps one DataStore for this file per process, and every read and write in the
 * store below goes through it.
 */
val Context.myTimeDataStore: DataStore<Preferences> by preferencesDataStore(name = "beforescroll")

/**
 * Production Time Economy store backed by [MyTimePreferences].
 *
 * Keeps an in-memory mirror of the DataStore that a background collector
 * refreshes on every change.
 */
class ProductionWalletStore(context: Context) : WalletLedgerStore {
    private val appContext = context.applicationContext
    // SupervisorJob stops a failure in one child from cancelling the scope; the only child
    // launched here is the collector, which close cancels.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Rebuilt as a whole from each DataStore emission; until the first emission it holds the
    // default WalletUiState.
    internal val mirror = MutableStateFlow(WalletUiState())
    // Set to true after the first emission is copied into mirror and never set back to false.
    internal val loaded = MutableStateFlow(false)
    val uiState: StateFlow<WalletUiState> = mirror.asStateFlow()

    init {
        scope.launch {
            // collect runs for the scope's lifetime, so each committed edit, including edits made
            // by this class, later yields a fresh mirror value.
            appContext.myTimeDataStore.data.collect { prefs ->
                mirror.value = WalletUiState(
                    wallet = TimeWallet(
                        prefs[WALLET_AVAILABLE] ?: 0L,
                        prefs[WALLET_EARNED_TODAY] ?: 0L,
                        prefs[WALLET_SPENT_TODAY] ?: 0L,
                    ),
                    dailyRule = ruleFrom(prefs),
                    maxAvailableSeconds = effectiveLimit(prefs),
                    protectedPackages = prefs[PROTECTED_PACKAGES].orEmpty(),
                    timeWindowRules = timeWindowRulesFrom(prefs),
                    focusSession = focusFrom(prefs),
                    nightProtection = nightFrom(prefs),
                )
                // Set after mirror is written, so a reader that sees loaded as true also sees the
                // parsed state.
                loaded.value = true
            }
        }
    }

    // Blocks the calling thread. If the first load has not arrived, it waits at most
    // LOAD_TIMEOUT_MS; on timeout it returns whatever mirror holds, which is then the default
    // state. The day reset it runs is written to DataStore, and mirror picks that up only through
    // the collector.
    private fun snapshot(): WalletUiState {
        return runBlocking(Dispatchers.IO) {
            if (!loaded.value) {
                withTimeoutOrNull(LOAD_TIMEOUT_MS) {
                    loaded.first { it }
                }
            }
            normalizeDayIfNeeded()
            mirror.value
        }
    }

    // Compares the stored ISO date string with today's. When they differ, or no date is stored, it
    // zeroes the earned and spent totals and stamps the reset time, but leaves the available
    // balance unchanged.
    private suspend fun normalizeDayIfNeeded() {
        val today = LocalDate.now().toString()
        val prefs = appContext.myTimeDataStore.data.first()
        if (prefs[ECONOMY_DATE] == today) return
        appContext.myTimeDataStore.edit { p ->
            p[ECONOMY_DATE] = today
            p[WALLET_EARNED_TODAY] = 0L
            p[WALLET_SPENT_TODAY] = 0L
            p[WALLET_LAST_RESET_AT] = System.currentTimeMillis()
        }
    }

    // Runs the mutation in one DataStore transaction and blocks until it commits, so direct
    // DataStore reads made after it returns see the new values.
    private fun edit(mutate: suspend (MutablePreferences) -> Unit) {
        runBlocking(Dispatchers.IO) {
            appContext.myTimeDataStore.edit { p -> mutate(p) }
        }
    }

    // Reads DataStore rather than mirror, after the day reset, so the first call on a new day
    // already returns zero earned and spent seconds; missing keys read as 0.
    override fun loadWallet(): TimeWallet {
        return runBlocking(Dispatchers.IO) {
            normalizeDayIfNeeded()
            val p = appContext.myTimeDataStore.data.first()
            TimeWallet(
                availableSeconds = p[WALLET_AVAILABLE] ?: 0L,
                earnedTodaySeconds = p[WALLET_EARNED_TODAY] ?: 0L,
                spentTodaySeconds = p[WALLET_SPENT_TODAY] ?: 0L,
            )
        }
    }

    override fun saveWallet(wallet: TimeWallet) {
        edit { p ->
            p[WALLET_AVAILABLE] = wallet.availableSeconds
            p[WALLET_EARNED_TODAY] = wallet.earnedTodaySeconds
            p[WALLET_SPENT_TODAY] = wallet.spentTodaySeconds
        }
    }

    override fun loadMaxAvailableSeconds(): Long = snapshot().maxAvailableSeconds

    override fun saveMaxAvailableSeconds(seconds: Long) {
        // Clamped in seconds, then stored as whole minutes with truncation, so an in-range 5430
        // seconds stores 90. The same minutes go to all three limit keys and the rule type becomes
        // the basic limit.
        val bounded = seconds.coerceIn(TimeWallet.MIN_MAX_AVAILABLE_SECONDS, TimeWallet.MAX_MAX_AVAILABLE_SECONDS)
        edit { p ->
            p[MAX_AVAILABLE_MINUTES] = (bounded / 60L).toInt()
            p[DAILY_RULE_TYPE] = DailyRuleType.BASIC_DAILY_LIMIT.name
            p[WEEKDAY_LIMIT_MINUTES] = (bounded / 60L).toInt()
            p[WEEKEND_LIMIT_MINUTES] = (bounded / 60L).toInt()
        }
    }

    // Stores both limits as given, without clamping, and leaves MAX_AVAILABLE_MINUTES unchanged.
    fun saveWeekdaySchedule(weekdayMinutes: Int, weekendMinutes: Int) {
        edit { p ->
            p[DAILY_RULE_TYPE] = DailyRuleType.WEEKDAY_SCHEDULE.name
            p[WEEKDAY_LIMIT_MINUTES] = weekdayMinutes
            p[WEEKEND_LIMIT_MINUTES] = weekendMinutes
        }
    }

    // Changes only the rule type, so the minutes already stored for each rule stay in place.
    fun setDailyRuleType(type: DailyRuleType) {
        edit { p -> p[DAILY_RULE_TYPE] = type.name }
    }

    /**
     * The basic rule reads MAX_AVAILABLE_MINUTES, so while it is the stored rule (or none is
     * stored) the daily limit follows the weekday minutes too.
     */
    fun setWeekdayMinutes(minutes: Long) {
        edit { p ->
            p[WEEKDAY_LIMIT_MINUTES] = minutes.toInt()
            if (p[DAILY_RULE_TYPE] != DailyRuleType.WEEKDAY_SCHEDULE.name) {
                p[MAX_AVAILABLE_MINUTES] = minutes.toInt()
            }
        }
    }

    // Unlike setWeekdayMinutes, this never touches MAX_AVAILABLE_MINUTES.
    fun setWeekendMinutes(minutes: Long) {
        edit { p -> p[WEEKEND_LIMIT_MINUTES] = minutes.toInt() }
    }

    // Reads mirror without waiting for the first load.
    fun loadTimeWindowRules(): List<TimeWindowRule> = mirror.value.timeWindowRules

    // Parses the array written by saveTimeWindowRules. Elements that are not objects are skipped,
    // and unknown weekday names are dropped one by one. A missing key, or any start or end that
    // LocalTime cannot parse, turns the whole result into an empty list. A missing enabled flag
    // reads as true.
    internal fun timeWindowRulesFrom(p: androidx.datastore.preferences.core.Preferences): List<TimeWindowRule> =
        runCatching {
            val array = JSONArray(p[TIME_WINDOW_RULES].orEmpty())
            (0 until array.length()).mapNotNull { index ->
                array.optJSONObject(index)?.let { obj ->
                    val weekdays = obj.optJSONArray("weekdays")
                    TimeWindowRule(
                        obj.optString("id"),
                        obj.optString("packageName"),
                        (0 until (weekdays?.length() ?: 0)).mapNotNull { i ->
                            runCatching { TimeWindowWeekday.valueOf(weekdays!!.optString(i)) }.getOrNull()
                        }.toSet(),
                        LocalTime.parse(obj.optString("start")),
                        LocalTime.parse(obj.optString("end")),
                        obj.optBoolean("enabled", true),
                    )
                }
            }
        }.getOrDefault(emptyList())

    fun saveTimeWindowRules(rules: List<TimeWindowRule>) {
        val array = JSONArray()
        // Only the first 100 rules are written, and the new array replaces the stored one. Times
        // use LocalTime's ISO text, which timeWindowRulesFrom parses back.
        rules.take(100).forEach { rule ->
            array.put(JSONObject().apply {
                put("id", rule.id)
                put("packageName", rule.packageName)
                put("weekdays", JSONArray(rule.weekdays.map { it.name }))
                put("start", rule.startTime.toString())
                put("end", rule.endTime.toString())
                put("enabled", rule.enabled)
            })
        }
        edit { p ->
            p[TIME_WINDOW_RULES] = array.toString()
        }
    }

    // Checks the window rules, then the focus session, then night protection, and stops at the
    // first that blocks. All three read mirror, so the result follows the last collected emission.
    fun isTimeWindowBlocked(packageName: String, now: LocalDateTime = LocalDateTime.now()): Boolean =
        mirror.value.timeWindowRules.blocks(packageName, now) ||
            mirror.value.focusSession.blocks(packageName, now) ||
            nightBlocks(packageName, now)

    fun saveFocusSession(session: FocusSession) {
        edit { p ->
            p[FOCUS_SESSION] = JSONObject().apply {
                // A null end is stored as an empty string, which focusFrom reads back as no end
                // time. Packages are sorted so the same set always serializes to the same text.
                put("endsAt", session.endsAt?.toString().orEmpty())
                put("packages", JSONArray(session.packages.sorted()))
            }.toString()
        }
    }

    fun saveNightProtection(config: NightProtection) {
        edit { p ->
            p[NIGHT_PROTECTION] = JSONObject().apply {
                put("enabled", config.enabled)
                put("packages", JSONArray(config.packages.sorted()))
                // The times are stored without validation; nightBlocks treats an unparsable time
                // as not blocking.
                put("start", config.startTime)
                put("end", config.endTime)
            }.toString()
        }
    }

    fun resetTodayWalletForDebug(baseSeconds: Long) {
        runBlocking(Dispatchers.IO) {
            normalizeDayIfNeeded()
            // Clamped to 60..180 seconds, so 600 becomes 180 and 10 becomes 60. The edit then
            // rewrites the date and counters and sets the available balance to this base.
            val base = baseSeconds.coerceIn(60L, 180L)
            appContext.myTimeDataStore.edit { p ->
                p[ECONOMY_DATE] = LocalDate.now().toString()
                p[WALLET_EARNED_TODAY] = 0L
                p[WALLET_SPENT_TODAY] = 0L
                p[WALLET_AVAILABLE] = base
                p[WALLET_LAST_RESET_AT] = System.currentTimeMillis()
            }
        }
    }

    // A missing key gives an empty string, which JSONObject rejects, so the default FocusSession
    // is returned; an unparsable endsAt also falls back to it. A blank endsAt means no end time.
    internal fun focusFrom(p: androidx.datastore.preferences.core.Preferences): FocusSession = runCatching {
        val obj = JSONObject(p[FOCUS_SESSION].orEmpty())
        FocusSession(
            endsAt = obj.optString("endsAt").takeIf { it.isNotBlank() }?.let(LocalDateTime::parse),
            packages = jsonSet(obj.optJSONArray("packages")),
        )
    }.getOrDefault(FocusSession())

    // Missing or malformed JSON gives the default NightProtection. Inside valid JSON, a missing
    // enabled flag reads as false and missing times read as 23:00 and 07:00.
    internal fun nightFrom(p: androidx.datastore.preferences.core.Preferences): NightProtection = runCatching {
        val obj = JSONObject(p[NIGHT_PROTECTION].orEmpty())
        NightProtection(
            enabled = obj.optBoolean("enabled"),
            packages = jsonSet(obj.optJSONArray("packages")),
            startTime = obj.optString("start", "23:00"),
            endTime = obj.optString("end", "07:00"),
        )
    }.getOrDefault(NightProtection())

    // A null array gives the range 0 until 0, so the non-null assertion is never reached; blank
    // strings are dropped.
    private fun jsonSet(array: JSONArray?): Set<String> =
        (0 until (array?.length() ?: 0)).map { array!!.optString(it) }.filter(String::isNotBlank).toSet()

    // Returns false when protection is off, the package is not listed, or a time does not parse.
    // Otherwise it builds a rule covering every weekday and lets TimeWindowRule.matches decide how
    // start and end apply.
    private fun nightBlocks(packageName: String, now: LocalDateTime): Boolean {
        val config = mirror.value.nightProtection
        if (!config.enabled || packageName !in config.packages) return false
        val start = runCatching { LocalTime.parse(config.startTime) }.getOrNull() ?: return false
        val end = runCatching { LocalTime.parse(config.endTime) }.getOrNull() ?: return false
        return TimeWindowRule(
            id = "night",
            packageName = packageName,
            weekdays = TimeWindowWeekday.entries.toSet(),
            startTime = start,
            endTime = end,
        ).matches(now)
    }

    // A missing MAX_AVAILABLE_MINUTES defaults to 30, and the weekday and weekend limits fall back
    // to that value. A missing or unknown rule name makes valueOf throw, which selects the basic
    // rule. For example, if only WEEKDAY_LIMIT_MINUTES = 60 is stored, the result is the basic
    // rule with 30, 60 and 30.
    internal fun ruleFrom(p: androidx.datastore.preferences.core.Preferences): DailyTimeRule {
        val legacy = p[MAX_AVAILABLE_MINUTES] ?: 30
        return DailyTimeRule(
            runCatching { DailyRuleType.valueOf(p[DAILY_RULE_TYPE].orEmpty()) }
                .getOrDefault(DailyRuleType.BASIC_DAILY_LIMIT),
            legacy,
            p[WEEKDAY_LIMIT_MINUTES] ?: legacy,
            p[WEEKEND_LIMIT_MINUTES] ?: legacy,
        )
    }

    // Debug builds return the fixed debug cap whatever rules are stored. Otherwise today's limit
    // in minutes becomes seconds and is clamped; a 45-minute limit gives 2700 seconds before
    // clamping.
    internal fun effectiveLimit(p: androidx.datastore.preferences.core.Preferences): Long {
        if (BuildConfig.DEBUG) {
            return TimeEconomyPolicy.debugWalletCapSeconds
        }
        return (ruleFrom(p).limitMinutes(LocalDate.now()) * 60L).coerceIn(TimeWallet.MIN_MAX_AVAILABLE_SECONDS, TimeWallet.MAX_MAX_AVAILABLE_SECONDS)
    }

    override fun appendEntry(entry: WalletEntry) {
        edit { p ->
            val raw = p[WALLET_LEDGER].orEmpty()
            val encoded = encodeEntry(entry)
            val updated = if (raw.isBlank()) encoded else "$raw\n$encoded"
            p[WALLET_LEDGER] = updated.lines().takeLast(MAX_LEDGER_LINES).joinToString("\n")
        }
        MyTimeHistoryRepository.recordWallet(appContext, entry)
        // Runs after the ledger write commits; any failure while recording the zero balance is
        // swallowed by runCatching.
        if (entry.type == WalletEntryType.SPEND && entry.balanceAfter <= 0L) {
            runCatching {
                DailyDataQualityRepository.from(appContext).recordWalletZero(entry.timestamp)
            }
        }
    }

    // Reads the current ledger once, blocking the caller; a missing key decodes to an empty list.
    override fun entries(): List<WalletEntry> =
        appContext.myTimeDataStore.data.map { prefs ->
            decodeLedger(prefs[WALLET_LEDGER])
        }.firstOrNullBlocking() ?: emptyList()

    private fun Flow<List<WalletEntry>>.firstOrNullBlocking(): List<WalletEntry>? {
        return runBlocking(Dispatchers.IO) {
            firstOrNull()
        }
    }

    // Writes 14 pipe-separated fields in the fixed order that decodeLedger reads by position.
    // Pipes inside the free-text fields become spaces so the field count holds. Missing metadata
    // is written as zeros, HIGH and empty strings.
    private fun encodeEntry(entry: WalletEntry): String {
        val meta = entry.metadata
        return listOf(
            entry.id,
            entry.type.name,
            entry.amountSeconds.toString(),
            entry.timestamp.toString(),
            entry.source.replace('|', ' '),
            entry.referenceId.replace('|', ' '),
            entry.balanceAfter.toString(),
            (meta?.sessionStartedAt ?: 0L).toString(),
            (meta?.sessionEndedAt ?: 0L).toString(),
            (meta?.durationSeconds ?: 0L).toString(),
            (meta?.settledAt ?: 0L).toString(),
            (meta?.timeRangeConfidence ?: TimeRangeConfidence.HIGH).name,
            (meta?.packageName ?: "").replace('|', ' '),
            (meta?.earnType ?: "").replace('|', ' '),
        ).joinToString("|")
    }

    internal fun decodeLedger(raw: String?): List<WalletEntry> = raw.orEmpty()
        .lines()
        .filter(String::isNotBlank)
        .mapNotNull { line ->
            val p = line.split('|')
            // Lines with fewer than 14 fields are skipped, and extra fields are ignored.
            if (p.size < 14) return@mapNotNull null
            val type = runCatching { WalletEntryType.valueOf(p[1]) }.getOrNull() ?: return@mapNotNull null
            val sessionStart = p[7].toLongOrNull() ?: 0L
            val sessionEnd = p[8].toLongOrNull() ?: 0L
            val duration = p[9].toLongOrNull() ?: 0L
            val settledAt = p[10].toLongOrNull() ?: 0L
            val confidence = runCatching { TimeRangeConfidence.valueOf(p[11]) }
                .getOrDefault(TimeRangeConfidence.HIGH)
            val packageName = p[12].takeIf(String::isNotBlank)
            val earnType = p[13].takeIf(String::isNotBlank)
            // Metadata is rebuilt only when the start is positive and the end comes after it, so
            // the zeros written for missing metadata decode back to null. Decoded metadata always
            // carries version V1.
            val metadata = if (sessionStart > 0L && sessionEnd > sessionStart) {
                SessionMetadata(
                    sessionStartedAt = sessionStart,
                    sessionEndedAt = sessionEnd,
                    durationSeconds = duration,
                    settledAt = settledAt,
                    metadataVersion = SessionMetadata.METADATA_VERSION_V1,
                    packageName = packageName,
                    earnType = earnType,
                    timeRangeConfidence = confidence,
                )
            } else null
            WalletEntry(
                id = p[0],
                type = type,
                amountSeconds = p[2].toLongOrNull() ?: return@mapNotNull null,
                timestamp = p[3].toLongOrNull() ?: return@mapNotNull null,
                source = p[4],
                referenceId = p[5],
                balanceAfter = p[6].toLongOrNull() ?: 0L,
                metadata = metadata,
            )
        }

    override fun isClaimed(claimKey: String): Boolean = false

    override fun markClaimed(claimKey: String) = Unit

    // distinctUntilChanged makes this emit only when the set changes, not on every edit to other
    // keys.
    fun protectedPackagesFlow(): Flow<Set<String>> =
        appContext.myTimeDataStore.data.map { prefs ->
            prefs[PROTECTED_PACKAGES].orEmpty()
        }.distinctUntilChanged()

    override fun loadProtectedPackages(): Set<String> = snapshot().protectedPackages

    override fun saveProtectedPackages(packages: Set<String>) {
        edit { p ->
            p[PROTECTED_PACKAGES] = packages
        }
        // An empty set does not undo an earlier configured mark.
        if (packages.isNotEmpty()) {
            ProtectionConfiguredMemory.markConfigured(appContext)
        }
    }

    override fun loadRunningEarnSession(): EarnSession? {
        // Any failure, such as malformed JSON or an unknown activity type or status, yields null,
        // and only a RUNNING session is returned. A missing paused flag reads as true, and a
        // stored 0 for activeStartedElapsedRealtime reads as null.
        return runCatching {
            val obj = snapshotSessionJson() ?: return null
            val actorTypeRaw = obj.optString("actorType", ActivityActorType.ADULT.name)
            val actorType = runCatching { ActivityActorType.valueOf(actorTypeRaw) }
                .getOrDefault(ActivityActorType.ADULT)
            val actorProfileId = obj.optString("actorProfileId", "").takeIf(String::isNotBlank)
            // A STUDENT actor without a profile id falls back to ADULT.
            val safeActorType = if (actorType == ActivityActorType.STUDENT && actorProfileId == null) {
                ActivityActorType.ADULT
            } else actorType
            EarnSession(
                id = obj.optString("id"),
                activityType = EarnActivityType.valueOf(obj.optString("activityType")),
                taskId = obj.optString("taskId"),
                startedAt = obj.optLong("startedAt"),
                targetSeconds = obj.optLong("targetSeconds"),
                rewardSeconds = obj.optLong("rewardSeconds"),
                activeStartedElapsedRealtime = obj.optLong("activeStartedElapsedRealtime").takeIf { it > 0L },
                activeSeconds = obj.optLong("activeSeconds"),
                paused = obj.optBoolean("paused", true),
                status = EarnSessionStatus.valueOf(obj.optString("status", EarnSessionStatus.RUNNING.name)),
                metadataVersion = obj.optInt("metadataVersion", 1),
                actorType = safeActorType,
                actorProfileId = if (safeActorType == ActivityActorType.STUDENT) actorProfileId else null,
            )
        }.getOrNull()?.takeIf { it.status == EarnSessionStatus.RUNNING }
    }

    override fun saveRunningEarnSession(session: EarnSession?) {
        edit { p ->
            if (session == null || session.status != EarnSessionStatus.RUNNING) {
                p.remove(RUNNING_EARN_SESSION)
            } else {
                p[RUNNING_EARN_SESSION] = JSONObject().apply {
                    put("id", session.id)
                    put("activityType", session.activityType.name)
                    put("taskId", session.taskId)
                    put("startedAt", session.startedAt)
                    put("targetSeconds", session.targetSeconds)
                    put("rewardSeconds", session.rewardSeconds)
                    put("activeStartedElapsedRealtime", session.activeStartedElapsedRealtime ?: 0L)
                    put("activeSeconds", session.activeSeconds)
                    put("paused", session.paused)
                    put("status", session.status.name)
                    put("metadataVersion", session.metadataVersion)
                    put("actorType", session.actorType.name)
                    if (!session.actorProfileId.isNullOrBlank()) {
                        put("actorProfileId", session.actorProfileId)
                    }
                }.toString()
            }
        }
    }

    // Reads DataStore directly, not mirror. Malformed JSON throws here and is caught by the
    // caller's runCatching.
    private fun snapshotSessionJson(): JSONObject? = runBlocking(Dispatchers.IO) {
        appContext.myTimeDataStore.data.first()[RUNNING_EARN_SESSION]?.let { JSONObject(it) }
    }

    // Stops the collector, after which mirror and loaded no longer change; direct DataStore reads
    // and writes still work.
    fun close() {
        scope.cancel()
    }

    private companion object {
        /**
         * The maximum number of ledger lines appendEntry keeps.
         */
        const val MAX_LEDGER_LINES = 300
        /**
         * The longest time, in milliseconds, that snapshot waits for the first load.
         */
        const val LOAD_TIMEOUT_MS = 3_000L
    }
}
