/*
 * Keeps the login token, user id, username, membership type, plan, expiry and masked e-mail in one
 * private SharedPreferences file, and publishes a derived Snapshot through a StateFlow. initialize
 * restores the snapshot once from the preferences. After that, save, saveEmail, saveMembership and
 * clear each write the preferences and then call emit, which rebuilds the snapshot. Most getters
 * reach the preferences through MyTimeApi.appContext and return null or "FREE" while it is unset.
 * refreshIfStale throttles membership fetches through MembershipSyncPolicy and a mutex, and stores
 * each successful result through saveMembership.
 */
package com.obvovo.net

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import com.obvovo.BuildConfig
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lightweight persisted auth state (token + user id) plus an in-memory membership cache.
 */
object AuthStore {

    private const val FILE = "mytime_auth"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_MEMBERSHIP = "membership"       // effective membership type
    private const val KEY_PLAN = "membership_plan"         // raw membership plan
    private const val KEY_VIP_EXPIRE_AT = "vip_expire_at"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_BOUND_USER_ID = "bound_user_id"
    /**
     * Holds the user id that was current when the membership was saved; membershipFrom compares it
     * with KEY_USER_ID.
     */
    private const val KEY_MEMBERSHIP_USER_ID = "membership_user_id"
    private const val KEY_TRIAL_FEEDBACK_USER_ID = "trial_feedback_user_id"
    private const val KEY_EMAIL = "masked_email"
    private val refreshMutex = Mutex()
    private var initialized = false
    /**
     * elapsedRealtime of the last successful membership refresh, with 0 meaning none recorded. It
     * is only set on an Ok result and is reset by clear.
     */
    private var lastMembershipRefreshElapsed = 0L

    enum class AuthStatus { INITIALIZING, LOGGED_OUT, AUTHENTICATED }

    /**
     * status defaults from loggedIn and hasPassword defaults to loggedIn. Neither initialize nor
     * emit sets nickname, so here it always stays null.
     */
    data class Snapshot(
        val loggedIn: Boolean,
        val username: String?,
        val membership: String,
        val plan: String,
        val vipExpireAt: String?,
        val status: AuthStatus = if (loggedIn) AuthStatus.AUTHENTICATED else AuthStatus.LOGGED_OUT,
        // email is the masked address of the last profile the server gave; the app keeps no
        // nickname here (the profile screen loads it); every account signs in with a password.
        val email: String? = null,
        val nickname: String? = null,
        val hasPassword: Boolean? = loggedIn,
    )

    private fun sp(context: Context) =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Shows a logged-out FREE state until initialize replaces it.
     */
    private val snapshot = MutableStateFlow(Snapshot(false, null, "FREE", "FREE", null))

    /**
     * Restores from the preferences first, so the first collector sees stored values rather than
     * the placeholder.
     */
    fun state(context: Context): StateFlow<Snapshot> {
        initialize(context)
        return snapshot
    }

    fun initialize(context: Context) {
        // Unlocked fast path; the check is repeated inside synchronized so that only one thread
        // restores.
        if (initialized) return
        synchronized(this) {
            if (initialized) return
            // Collectors briefly see INITIALIZING while the preferences are read.
            snapshot.value = Snapshot(false, null, "FREE", "FREE", null, AuthStatus.INITIALIZING)
            val appContext = context.applicationContext
            val prefs = sp(appContext)
            val token = prefs.getString(KEY_TOKEN, null)
            // A blank token counts as logged out, matching the takeIf in token().
            val loggedIn = token != null && token.isNotBlank()
            val username = prefs.getString(KEY_USERNAME, null)
            val membership = if (loggedIn) membershipFrom(prefs) else "FREE"
            // With no raw plan stored, the plan falls back to the effective membership. For
            // example, a MONTHLY membership whose expiry has passed and has no plan key yields
            // "FREE".
            val plan = if (loggedIn) prefs.getString(KEY_PLAN, null) ?: membershipFrom(prefs) else "FREE"
            // saveMembership stores "" when there is no expiry, so blank is turned back into null
            // here.
            val vipExpireAt = if (loggedIn) prefs.getString(KEY_VIP_EXPIRE_AT, null)?.takeIf { it.isNotBlank() } else null
            snapshot.value = Snapshot(
                loggedIn, username, membership, plan, vipExpireAt, if (loggedIn) AuthStatus.AUTHENTICATED else AuthStatus.LOGGED_OUT,
                email = if (loggedIn) prefs.getString(KEY_EMAIL, null) else null,
            )
            debugLog("AUTH_RESTORE_SUCCESS loggedIn=$loggedIn membership=${snapshot.value.membership}")
            initialized = true
        }
    }

    /**
     * Values are re-read through the getters, so the snapshot reflects what was just applied to
     * the preferences. Synchronized because a 401 clears the login from an IO thread: reading and
     * publishing must not interleave with another emit, or a stale AUTHENTICATED can land last.
     */
    @Synchronized
    private fun emit(ctx: Context) {
        // The getters read through MyTimeApi.appContext, while only the e-mail is read through
        // ctx.
        val loggedIn = isLoggedIn()
        snapshot.value = Snapshot(
            loggedIn = loggedIn,
            username = username(),
            membership = if (loggedIn) membership() else "FREE",
            plan = if (loggedIn) plan() else "FREE",
            vipExpireAt = if (loggedIn) vipExpireAt() else null,
            status = if (loggedIn) AuthStatus.AUTHENTICATED else AuthStatus.LOGGED_OUT,
            email = if (loggedIn) sp(ctx).getString(KEY_EMAIL, null) else null,
        )
    }

    fun token(): String? {
        val ctx = MyTimeApi.appContext ?: return null
        return sp(ctx).getString(KEY_TOKEN, null)?.takeIf { it.isNotBlank() }
    }

    fun userId(): String? {
        val ctx = MyTimeApi.appContext ?: return null
        return sp(ctx).getString(KEY_USER_ID, null)?.takeIf { it.isNotBlank() }
    }

    fun username(): String? {
        val ctx = MyTimeApi.appContext ?: return null
        return sp(ctx).getString(KEY_USERNAME, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Logged in means a non-blank stored token.
     */
    fun isLoggedIn(): Boolean = token() != null

    /** Effective cached membership (FREE / VIP / LIFETIME). Defaults FREE. */
    fun membership(): String {
        val ctx = MyTimeApi.appContext ?: return "FREE"
        return membershipFrom(sp(ctx))
    }

    // Cached membership only counts when it was stored for the current user.
    private fun membershipFrom(prefs: SharedPreferences): String {
        // If a membership was saved for user A and save later stores user B without a membership,
        // the ids differ and the result is "FREE". When neither key is set, null equals null and
        // the stored type is used.
        if (prefs.getString(KEY_MEMBERSHIP_USER_ID, null) != prefs.getString(KEY_USER_ID, null)) return "FREE"
        val raw = prefs.getString(KEY_MEMBERSHIP, "FREE")
        val exp = prefs.getString(KEY_VIP_EXPIRE_AT, null)
        return effectiveMembership(raw, exp)
    }

    fun vipExpireAt(): String? {
        val ctx = MyTimeApi.appContext ?: return null
        return sp(ctx).getString(KEY_VIP_EXPIRE_AT, null)?.takeIf { it.isNotBlank() }
    }

    /** Stored membership plan, falling back to the effective membership. */
    fun plan(): String {
        val ctx = MyTimeApi.appContext ?: return "FREE"
        // Returns the raw stored plan whenever one exists, even after the expiry has passed. Only
        // when no plan is stored does it fall back to the effective membership.
        return sp(ctx).getString(KEY_PLAN, null) ?: membership()
    }

    fun save(
        ctx: Context,
        userId: String,
        username: String,
        token: String,
        membership: MyTimeApi.Membership? = null,
    ) {
        // apply updates the in-memory preferences at once, so saveMembership and emit below
        // already see the new token and user id.
        sp(ctx).edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .apply()
        // Runs after the user id is written, so saveMembership tags the membership with the new
        // user. That call emits as well, so this path emits twice.
        membership?.let { saveMembership(ctx, it) }
        emit(ctx)
    }

    /** Keeps the masked e-mail from a profile the server gave for the logged-in account. */
    fun saveEmail(maskedEmail: String?) {
        val ctx = MyTimeApi.appContext ?: return
        // A null value removes the key, so the snapshot's email becomes null.
        sp(ctx).edit().putString(KEY_EMAIL, maskedEmail).apply()
        emit(ctx)
    }

    /**
     * The first server user id to arrive claims the local data. The same id returns true, while a
     * different id returns false and leaves the binding unchanged.
     */
    fun bindLocalData(ctx: Context, serverUserId: String): Boolean {
        val prefs = sp(ctx)
        val existing = prefs.getString(KEY_BOUND_USER_ID, null)
        if (existing != null && existing != serverUserId) return false
        if (existing == null) prefs.edit().putString(KEY_BOUND_USER_ID, serverUserId).apply()
        return true
    }

    fun rebindLocalData(ctx: Context, serverUserId: String): Boolean {
        val prefs = sp(ctx)
        val existing = prefs.getString(KEY_BOUND_USER_ID, null)
        // Unlike bindLocalData, an existing binding to another user is overwritten and reported as
        // success.
        if (existing != null && existing != serverUserId) {
            prefs.edit().putString(KEY_BOUND_USER_ID, serverUserId).apply()
            return true
        }
        return bindLocalData(ctx, serverUserId)
    }

    fun boundUserId(ctx: Context): String? = sp(ctx).getString(KEY_BOUND_USER_ID, null)

    /**
     * Returns true only the first time it is called for a given user whose membership source is
     * NEW_USER_TRIAL. A null membership returns false.
     */
    fun consumeNewTrialFeedback(ctx: Context, serverUserId: String, membership: MyTimeApi.Membership?): Boolean {
        if (membership?.source != "NEW_USER_TRIAL") return false
        val prefs = sp(ctx)
        if (prefs.getString(KEY_TRIAL_FEEDBACK_USER_ID, null) == serverUserId) return false
        prefs.edit().putString(KEY_TRIAL_FEEDBACK_USER_ID, serverUserId).apply()
        return true
    }

    fun saveMembership(ctx: Context, membership: MyTimeApi.Membership) {
        sp(ctx).edit()
            .putString(KEY_MEMBERSHIP, membership.effectiveType)
            .putString(KEY_PLAN, membership.plan)
            .putString(KEY_VIP_EXPIRE_AT, membership.expiresAt ?: membership.vipExpireAt ?: "")
            .putString(KEY_MEMBERSHIP_USER_ID, userId())
            .apply()
        emit(ctx)
    }


    suspend fun refreshIfStale(context: Context, force: Boolean = false, source: String = "RESUME") {
        initialize(context)
        val now = SystemClock.elapsedRealtime()
        debugLog("MEMBERSHIP_REFRESH_TRIGGER source=$source now=$now force=$force")
        if (!isLoggedIn()) {
            debugLog("MEMBERSHIP_REFRESH_SKIP reason=NOT_LOGGED_IN")
            return
        }
        // Computed only for the log line; the decision itself belongs to MembershipSyncPolicy.
        val age = now - lastMembershipRefreshElapsed
        if (!MembershipSyncPolicy.shouldRefresh(now, lastMembershipRefreshElapsed, force)) {
            debugLog("MEMBERSHIP_REFRESH_SKIP reason=TTL elapsedMs=$age ttlMs=30000 lastSuccessful=$lastMembershipRefreshElapsed")
            return
        }
        // A second caller may have refreshed while this one waited for the mutex, so the policy is
        // checked again with a fresh clock.
        refreshMutex.withLock {
            // Re-check after acquiring the lock in case another caller refreshed meanwhile.
            val secondNow = SystemClock.elapsedRealtime()
            val secondAge = secondNow - lastMembershipRefreshElapsed
            if (!MembershipSyncPolicy.shouldRefresh(secondNow, lastMembershipRefreshElapsed, force)) {
                debugLog("MEMBERSHIP_REFRESH_SKIP reason=TTL_AFTER_LOCK elapsedMs=$secondAge ttlMs=30000 lastSuccessful=$lastMembershipRefreshElapsed")
                return
            }
            // The token can be cleared between the first check and taking the lock, for example by
            // a logout.
            val tk = token() ?: run {
                debugLog("MEMBERSHIP_REFRESH_SKIP reason=NO_TOKEN")
                return
            }
            debugLog("MEMBERSHIP_REFRESH_REQUEST_START at=$secondNow")
            when (val result = MyTimeApi.membership(tk)) {
                is MyTimeApi.Result.Ok -> {
                    val before = membership()
                    saveMembership(context.applicationContext, result.data)
                    // Only a success moves the timestamp, so after an Err the next call is not
                    // throttled by it.
                    lastMembershipRefreshElapsed = SystemClock.elapsedRealtime()
                    debugLog("MEMBERSHIP_REFRESH_SUCCESS server=${result.data.effectiveType} old=$before new=${membership()} emitted=true lastSuccessful=$lastMembershipRefreshElapsed")
                }
                is MyTimeApi.Result.Err -> debugLog("MEMBERSHIP_REFRESH_FAILURE error=${result.error} message=${result.message} cache=${membership()}")
            }
        }
    }

    /**
     * force is passed to MembershipSyncPolicy; reason is also used as the trigger source in the
     * logs.
     */
    suspend fun forceRefreshMembership(context: Context, reason: String) {
        debugLog("MEMBERSHIP_REFRESH_FORCE reason=$reason")
        refreshIfStale(context, force = true, source = reason)
    }

    /**
     * The device id, bound user id and trial-feedback user id survive this. A later login by
     * another user therefore still meets the old binding.
     */
    fun clear(context: Context) {
        sp(context).edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_MEMBERSHIP)
            .remove(KEY_PLAN)
            .remove(KEY_VIP_EXPIRE_AT)
            .remove(KEY_MEMBERSHIP_USER_ID)
            .remove(KEY_EMAIL)
            .apply()
        // Clears the recorded refresh time so the next session starts with no refresh on record.
        lastMembershipRefreshElapsed = 0L
        emit(context)
    }

    /** Signs out on the server (when there is a token), then clears the local login. */
    suspend fun logout(context: Context) {
        // The server call's result is ignored; the local login is cleared once it returns.
        token()?.let { MyTimeApi.logout(it) }
        clear(context)
    }

    /** Stable anonymous device id, generated once and persisted. */
    fun deviceId(context: Context): String {
        val prefs = sp(context)
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            // UUID text without its four hyphens leaves 32 hex characters.
            val generated = UUID.randomUUID().toString().replace("-", "")
            prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
            generated
        }
    }

    // Subscription types count as VIP only while their expiry lies in the future.
    private fun effectiveMembership(type: String?, expireAt: String?): String {
        // MONTHLY and ANNUAL count as VIP only while the expiry lies in the future. LIFETIME never
        // expires, and any other type is FREE.
        val expectedType = type == "VIP" || type == "MONTHLY" || type == "ANNUAL"
        if (expectedType) {
            // First tries a full ISO instant. If that fails, it reads the first ten characters as
            // a yyyy-MM-dd date at UTC midnight; a value that fits neither becomes null.
            val expireInstant = expireAt?.takeIf { it.isNotBlank() }
                ?.let { s -> runCatching { Instant.parse(s) }.getOrElse {
                    runCatching {
                        LocalDate.parse(s.take(10))
                            .atStartOfDay(ZoneOffset.UTC).toInstant()
                    }.getOrNull()
                } }
            // A missing or unparseable expiry makes this false, so the user is treated as FREE.
            val active = expireInstant?.isAfter(Instant.now()) == true
            return if (active) "VIP" else "FREE"
        }
        if (type == "LIFETIME") return "LIFETIME"
        return "FREE"
    }

    private fun debugLog(message: String) {
        // Logs only in debug builds, under one fixed tag.
        if (BuildConfig.DEBUG) Log.d("MYTIME_MEMBERSHIP", message)
    }
}
