/*
 * Tracks foreground sessions of protected apps and stores them as JSON in private
 * SharedPreferences, with at most one open session at a time. observeForeground starts, keeps or
 * closes that open session from the screen state and the current foreground app, and finishActive
 * closes it on request. finish appends the closed session to a capped history, may record a
 * voluntary stop, and clears the open session in a single edit. baseline groups the history by
 * local day and takes the median daily wallet drop, which recoveredSeconds compares against actual
 * spend. The two mutating entry points synchronize on the object so their read-modify-write of the
 * stored lists cannot interleave.
 */
package com.obvovo.analytics

import android.content.Context
import com.obvovo.timeeconomy.TimeEconomyPolicy
import com.obvovo.timeeconomy.WalletEntry
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object ExperienceAnalytics {
    private const val PREFS = "experience_analytics_v1"
    private const val SESSIONS = "sessions"
    private const val STOPS = "voluntary_stops"
    private const val ACTIVE = "active_session"
    private const val MAX_SESSIONS = 500
    private const val MAX_STOPS = 250

    /**
     * Read through on every access, so the current TimeEconomyPolicy value is returned rather than
     * a cached copy.
     */
    val SESSION_RETURN_GRACE_MS: Long
        get() = TimeEconomyPolicy.sessionReturnGraceMs

    val MIN_VOLUNTARY_STOP_SESSION_MS: Long
        get() = TimeEconomyPolicy.voluntaryStopMinimumMs

    fun observeForeground(
        context: Context,
        packageName: String?,
        isProtected: Boolean,
        interactive: Boolean,
        walletSeconds: Long,
        endReason: String = "USER_LEFT"
    ) = synchronized(this) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = prefs.getString(ACTIVE, null)?.let(::decodeSession)
        val now = System.currentTimeMillis()
        // When the screen is off, the session is closed as SCREEN_OFF whatever endReason was
        // passed, so screen-off exits never become voluntary stops.
        if (!interactive) {
            active?.let { finish(app, it, now, "SCREEN_OFF", walletSeconds) }
            return@synchronized
        }
        // Leaving for an unknown or unprotected app closes the session with the caller's reason,
        // and only the default USER_LEFT can later qualify as a voluntary stop.
        if (packageName == null || !isProtected) {
            active?.let { finish(app, it, now, endReason, walletSeconds) }
            return@synchronized
        }
        // The same protected app is still in front, so the open session is kept and its start time
        // stays at the first entry.
        if (active?.packageName == packageName) return@synchronized
        // A direct jump between two protected apps closes the old session as TRANSIENT_SWITCH,
        // which finish never counts as a voluntary stop.
        if (active != null) finish(app, active, now, "TRANSIENT_SWITCH", walletSeconds)
        val session = AnalyticsSession(
            sessionId = UUID.randomUUID().toString(),
            packageName = packageName,
            startedAt = now,
            endedAt = 0L,
            durationMs = 0L,
            walletAtStart = walletSeconds,
            walletAtEnd = walletSeconds,
            endReason = "",
            wasProtected = true,
            wasEffective = true
        )
        // Only the open session is written here, with zero duration and walletAtEnd equal to
        // walletAtStart; history is appended only by finish.
        prefs.edit().putString(ACTIVE, encode(session)).apply()
    }

    fun finishActive(context: Context, reason: String, walletSeconds: Long) = synchronized(this) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = prefs.getString(ACTIVE, null)?.let(::decodeSession) ?: return@synchronized
        finish(app, active, System.currentTimeMillis(), reason, walletSeconds)
    }

    fun sessions(context: Context): List<AnalyticsSession> =
        decodeSessions(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(SESSIONS, null))

    fun voluntaryStops(context: Context): List<VoluntaryStop> =
        decodeStops(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(STOPS, null))

    fun baseline(context: Context, walletEntries: List<WalletEntry>): BaselineState {
        // Zero-duration sessions are dropped, and each session counts toward the local day it
        // started, even if it ran past midnight.
        val byDay = sessions(context)
            .filter { it.durationMs > 0L }
            .groupBy { localDate(it.startedAt) }
        // Wallet seconds spent per day; days with less than a minute of spend are ignored.
        val dailySpend = byDay.mapValues { (_, daySessions) -> daySessions.sumOf { (it.walletAtStart - it.walletAtEnd).coerceAtLeast(0L) } }
            .filterValues { it >= 60L }
        val eligibleDays = dailySpend.values.sorted()
        // A baseline needs at least a week of eligible days; it is the median daily spend.
        if (eligibleDays.size < 7) return BaselineState(eligibleDays.size)
        // Takes the upper middle value with no averaging; for example, eight sorted days
        // [60,70,80,90,100,110,120,130] give index 4, so the baseline is 100.
        return BaselineState(eligibleDays.size, baselineSeconds = eligibleDays[eligibleDays.size / 2])
    }

    fun recoveredSeconds(state: BaselineState, actualSpendSeconds: Long): Long? =
        state.baselineSeconds?.let { (it - actualSpendSeconds).coerceAtLeast(0L) }

    internal fun median(values: List<Long>): Long? {
        val sorted = values.sorted()
        // An empty list gives index 0, and getOrNull turns that into null.
        return sorted.getOrNull(sorted.size / 2)
    }

    private fun finish(context: Context, active: AnalyticsSession, endedAt: Long, reason: String, wallet: Long) {
        // Clamped so that a clock moved backwards yields a zero duration rather than a negative
        // one.
        val duration = (endedAt - active.startedAt).coerceAtLeast(0L)
        val ended = active.copy(
            endedAt = endedAt,
            durationMs = duration,
            walletAtEnd = wallet,
            endReason = reason
        )
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // takeLast keeps the newest 500 sessions and drops the oldest.
        val sessions = (decodeSessions(prefs.getString(SESSIONS, null)) + ended).takeLast(MAX_SESSIONS)
        val stops = decodeStops(prefs.getString(STOPS, null)).toMutableList()
        // A stop needs a USER_LEFT exit, the policy minimum duration and a positive wallet; the
        // session-id check keeps one session from adding two stops.
        if (
            reason == "USER_LEFT" &&
            duration >= TimeEconomyPolicy.voluntaryStopMinimumMs &&
            wallet > 0L &&
            stops.none { it.sourceSessionId == ended.sessionId }
        ) {
            stops.add(
                VoluntaryStop(
                    timestamp = endedAt,
                    packageName = ended.packageName,
                    sessionDurationMs = duration,
                    walletRemaining = wallet,
                    sourceSessionId = ended.sessionId
                )
            )
        }
        // The session history, the stop list and the removal of the open session go into one
        // editor, and apply writes them asynchronously.
        prefs.edit()
            .putString(SESSIONS, JSONArray(sessions.map(::encode)).toString())
            .putString(STOPS, JSONArray(stops.takeLast(MAX_STOPS).map(::encodeStop)).toString())
            .remove(ACTIVE)
            .apply()
    }

    /**
     * Uses the device's default zone at call time, so changing the zone can regroup past sessions.
     */
    private fun localDate(epoch: Long): LocalDate =
        Instant.ofEpochMilli(epoch).atZone(ZoneId.systemDefault()).toLocalDate()

    private fun encode(session: AnalyticsSession): String = JSONObject().apply {
        put("id", session.sessionId)
        put("package", session.packageName)
        put("start", session.startedAt)
        put("end", session.endedAt)
        put("duration", session.durationMs)
        put("walletStart", session.walletAtStart)
        put("walletEnd", session.walletAtEnd)
        put("reason", session.endReason)
        put("protected", session.wasProtected)
        put("effective", session.wasEffective)
    }.toString()

    private fun decodeSession(raw: String): AnalyticsSession {
        return JSONObject(raw).run {
            // The opt getters fill missing fields with empty strings, 0 or false instead of
            // throwing.
            AnalyticsSession(optString("id"), optString("package"), optLong("start"), optLong("end"), optLong("duration"),
                optLong("walletStart"), optLong("walletEnd"), optString("reason"), optBoolean("protected"), optBoolean("effective"))
        }
    }

    /**
     * Malformed stored JSON yields an empty list instead of an exception.
     */
    private fun decodeSessions(raw: String?): List<AnalyticsSession> = runCatching {
        // Each array element is stored as a JSON string holding an object, not as a nested object,
        // which is why getString is used.
        val array = JSONArray(raw ?: "[]")
        (0 until array.length()).map { decodeSession(array.getString(it)) }
    }.getOrDefault(emptyList())

    private fun encodeStop(stop: VoluntaryStop): String = JSONObject().apply {
        put("timestamp", stop.timestamp)
        put("package", stop.packageName)
        put("duration", stop.sessionDurationMs)
        put("wallet", stop.walletRemaining)
        put("session", stop.sourceSessionId)
    }.toString()

    private fun decodeStops(raw: String?): List<VoluntaryStop> = runCatching {
        // Stops use the same string-per-element layout as sessions, and any parse failure also
        // gives an empty list.
        val array = JSONArray(raw ?: "[]")
        (0 until array.length()).map { JSONObject(array.getString(it)) }
            .map {
                VoluntaryStop(it.optLong("timestamp"), it.optString("package"), it.optLong("duration"), it.optLong("wallet"), it.optString("session"))
            }
    }.getOrDefault(emptyList())
}
