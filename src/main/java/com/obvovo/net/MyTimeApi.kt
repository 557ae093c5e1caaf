/*
 * Wraps the account, membership, payment, support-ticket, profile, password and update endpoints
 * of one backend behind suspend functions that run blocking OkHttp calls on Dispatchers.IO and
 * return a sealed Result instead of throwing. Nearly every public call first checks
 * ApiConfig.isConfigured, then goes through post, get or getPublic. Those helpers turn any HTTP
 * status into a Raw carrying an ApiError and message from describeError, or turn a thrown call
 * into NETWORK with text from networkMessage. Small Raw extension parsers then read the JSON
 * "data" member into the data classes and map any parse failure to SERVER. The shared state is the
 * lazily built client and appContext, which init must set before device details or clearing the
 * stored login on a 401 can take effect.
 */
package com.obvovo.net

import android.content.Context
import android.util.Log
import java.net.SocketTimeoutException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * MyTime 账号后端客户端。
 *
 * 设计要点：
 *  - 所有网络调用走 OkHttp + Dispatchers.IO，不阻塞主线程。
 *  - 业务失败返回 sealed [Result.Err]（区分网络失败与服务端业务错误），由调用方决定提示与按钮状态。
 *  - 服务器未配置时返回 [ApiError.SERVER_NOT_CONFIGURED]。
 *  - token 由 [AuthStore] 提供。
 */
object MyTimeApi {

    /**
     * Log tag used only by logHttpFailure.
     */
    private const val TAG = "MyTimeApi"
    /** 全局 application context（init 注入），用于采集设备 / App 版本信息。 */
    @Volatile var appContext: Context? = null
        private set

    /** 业务/基础设施错误分类。 */
    enum class ApiError {
        /**
         * notConfigured returns this before any request is built; emailConfigured instead answers
         * Ok(false) in that state.
         */
        SERVER_NOT_CONFIGURED, // 服务器未配置（开发阶段）
        /**
         * Set whenever the OkHttp call throws, so there is no HTTP status; the text comes from
         * networkMessage.
         */
        NETWORK,               // 网络不可用 / 超时
        /**
         * describeError's catch-all for every status not listed below, such as 409 or 429 as well
         * as 5xx; the parsers also use it for malformed bodies and checkUpdate uses it for
         * "already latest".
         */
        SERVER,                // 5xx / 业务失败（message 可直接展示）
        INVALID_INPUT,         // 400 参数错误
        ACCOUNT_DISABLED,      // 403
        /**
         * clearOnAuthFailure clears the stored login on this value, but only in the calls that
         * chain it.
         */
        AUTH_FAILED,           // 401 登录态失效
        /**
         * For these three codes describeError ignores any server message and always gives the same
         * retry text.
         */
        NOT_FOUND              // 404/405/501
    }

    /** 通用返回：成功携带数据，失败携带分类 + 可展示文案。 */
    sealed class Result<out T> {
        /**
         * A success payload; T is covariant, so one Ok type serves every endpoint's result type.
         */
        data class Ok<T>(val data: T) : Result<T>()
        /**
         * Result<Nothing> lets a single Err be returned as any Result<T>. Every producer in this
         * object supplies a fallback, so message is never null.
         */
        data class Err(val error: ApiError, val message: String) : Result<Nothing>()
    }

    /** 账号可用性判断结果。 */
    enum class AccountStatus { ACCOUNT_EXISTS, ACCOUNT_NOT_FOUND }

    /** 注册/登录共用的授权数据。 */
    data class AuthData(
        val userId: String,
        val username: String,
        val token: String,
        val membership: Membership?
    )

    /**
     * 会员状态。
     *
     * - [effectiveType]: 生效会员类型，缺失时为 FREE。
     * - [validVip]: 当前是否处于有效 VIP。
     * - [lifetime]: 是否为终身会员。
     * - [source]: 授权来源，缺失时为 NONE。
     * - [trialGrantedAt]: 试用授权时间。
     * - [expiresAt]: 到期时间，缺失时回退到 vipExpireAt。
     * - [vipExpireAt]: 老字段。
     */
    data class Membership(
        val membershipType: String,
        val plan: String,
        val startsAt: String?,
        val expiresAt: String?,
        val vipExpireAt: String?,
        val effectiveType: String,
        val validVip: Boolean,
        val lifetime: Boolean,
        val source: String,
        val trialGrantedAt: String?
    )

    /** 账号资料：昵称 + 邮箱绑定信息。 */
    data class UserProfile(
        val userId: String,
        val username: String,
        val nickname: String?,
        val emailBound: Boolean,
        val maskedEmail: String?,
        val emailVerifiedAt: String?,
        /** 后端是否已配置发信。 */
        val emailConfigured: Boolean
    )

    /** 邮件发送请求的通用回执。 */
    data class CodeDispatch(val maskedEmail: String?, val expiresInSeconds: Long)

    /** 找回密码查询（按账号）结果。 */
    data class RecoveryLookup(val bound: Boolean, val maskedEmail: String?, val emailConfigured: Boolean)

    /** 支付配置：模式 + 可用支付方式。 */
    data class PaymentConfig(val mode: String, val methods: List<PaymentMethod>)

    /** 单个支付方式。 */
    data class PaymentMethod(val method: String, val available: Boolean, val qrImageUrl: String?)

    /** 支付订单。 */
    data class PaymentOrder(
        val orderNo: String,
        val plan: String,
        val amountCents: Int,
        val currency: String,
        val paymentMethod: String,
        val status: String,
        val createdAt: String?,
        val paymentSubmittedAt: String?,
        val paidAt: String?
    )

    /** 创建订单的结果：新建 / 复用的订单，或因已有进行中订单而被阻断。 */
    data class PaymentOrderOutcome(
        val order: PaymentOrder,
        val reused: Boolean,
        val blocked: Boolean,
        val blockMessage: String?,
        val conflictCode: String?
    )

    // ==================== 账号接口 ====================

    /** 注册。 */
    suspend fun register(username: String, password: String): Result<AuthData> = withContext(Dispatchers.IO) {
        // needsAuth = false means no Authorization header. authBody also nests the device details
        // from deviceJson.
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        post(ApiConfig.PATH_REGISTER, authBody(username, password), needsAuth = false).toAuth()
    }

    /** 登录。返回授权信息或业务错误。 */
    suspend fun login(username: String, password: String): Result<AuthData> = withContext(Dispatchers.IO) {
        // Same request shape as register; only the path differs. toAuth requires data.token, so a
        // 2xx reply without a token becomes a SERVER format error.
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        post(ApiConfig.PATH_LOGIN, authBody(username, password), needsAuth = false).toAuth()
    }

    /** 查询账号状态（本机绑定的原账号是否仍存在）。 */
    suspend fun accountStatus(userId: String): Result<AccountStatus> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // userId is URL-encoded because it is placed in the query string. A value containing a
        // space or '&' would otherwise split or break the query.
        val raw = getPublic("${ApiConfig.PATH_ACCOUNT_STATUS}?userId=${URLEncoder.encode(userId, "UTF-8")}")
        // Raw values built by post, get and getPublic always carry a non-null error and message
        // when ok is false, so these fallbacks only satisfy the nullable types.
        if (!raw.ok) return@withContext err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
        runCatching {
            // A missing data object or status key throws, which leads to the format-error branch.
            val status = JSONObject(raw.body).getJSONObject("data").getString("status")
            // Any status string other than ACCOUNT_NOT_FOUND, including unknown values, maps to
            // ACCOUNT_EXISTS.
            Result.Ok(if (status == "ACCOUNT_NOT_FOUND") AccountStatus.ACCOUNT_NOT_FOUND else AccountStatus.ACCOUNT_EXISTS)
        }.getOrElse { err(ApiError.SERVER, "服务器返回格式异常") }
    }

    /** 退出登录，通知服务端。 */
    suspend fun logout(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // tokenOverride makes the header use the passed token rather than AuthStore's. Because
        // HTTP and network failures both become Ok(false), the only Err this call can return is
        // the not-configured one.
        post(ApiConfig.PATH_LOGOUT, JSONObject().toString().toRequestBody(jsonMedia), needsAuth = true, tokenOverride = token)
            .let { if (it.ok) Result.Ok(true) else Result.Ok(false) } // 失败也返回 Ok(false)
    }

    /** 设备心跳：上报本机设备信息。 */
    suspend fun deviceHeartbeat(token: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // Unlike logout, a failed heartbeat comes back as an Err with its describeError or network
        // classification.
        val raw = post(ApiConfig.PATH_DEVICE, deviceJson().toString().toRequestBody(jsonMedia), needsAuth = true, tokenOverride = token)
        if (raw.ok) Result.Ok(true) else err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
    }

    // ==================== 会员接口 ====================

    /** 拉取会员状态。 */
    suspend fun membership(token: String): Result<Membership> = withContext(Dispatchers.IO) {
        // clearOnAuthFailure runs on the Raw before parsing. A 401 therefore clears the stored
        // login (when init has run) and is still returned as AUTH_FAILED.
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        get(ApiConfig.PATH_MEMBERSHIP, token).also(::clearOnAuthFailure).toMembership()
    }

    /** 使用兑换码。 */
    suspend fun redeem(token: String, code: String): Result<Membership> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject().put("code", code).toString().toRequestBody(jsonMedia)
        // No tokenOverride is passed, so post reads the bearer token from AuthStore. If that token
        // is blank, the request is sent without an Authorization header.
        post(ApiConfig.PATH_REDEEM, body, needsAuth = true).also(::clearOnAuthFailure).toMembership()
    }

    /** 公开：拉取可用的支付方式（无需登录）。 */
    suspend fun paymentConfig(): Result<PaymentConfig> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // Public endpoint: getPublic attaches no Authorization header.
        getPublic(ApiConfig.PATH_PAYMENT_CONFIG).let { raw ->
            if (!raw.ok) return@withContext Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
            try {
                val data = JSONObject(raw.body).getJSONObject("data")
                // A missing mode becomes CONFIG_ERROR instead of failing the parse. A missing
                // methods array or method name throws and yields the format error.
                val mode = data.optString("mode", "CONFIG_ERROR")
                val arr = data.getJSONArray("methods")
                val methods = (0 until arr.length()).map { i ->
                    val m = arr.getJSONObject(i)
                    // available defaults to false, and a blank or absent qrImageUrl becomes null.
                    PaymentMethod(
                        method = m.getString("method"),
                        available = m.optBoolean("available", false),
                        qrImageUrl = m.optString("qrImageUrl", "").ifBlank { null }
                    )
                }
                Result.Ok(PaymentConfig(mode, methods))
            } catch (e: Throwable) {
                // Any Throwable while parsing, including a non-JSON body, ends up here.
                Result.Err(ApiError.SERVER, "服务器返回格式异常")
            }
        }
    }

    /** 创建支付订单。 */
    suspend fun createPaymentOrder(token: String, plan: String, paymentMethod: String): Result<PaymentOrderOutcome> =
        withContext(Dispatchers.IO) {
            if (!ApiConfig.isConfigured) return@withContext notConfigured()
            val body = JSONObject()
                .put("plan", plan).put("paymentMethod", paymentMethod)
                .toString().toRequestBody(jsonMedia)
            // This goes through toPaymentOrderOutcome, not toPaymentOrder, so a non-2xx reply with
            // code ACTIVE_ORDER_EXISTS can still come back as Ok with blocked = true. The header
            // token is taken from AuthStore, since no tokenOverride is given.
            post(ApiConfig.PATH_PAYMENT_ORDERS, body, needsAuth = true).toPaymentOrderOutcome()
        }

    /** 当前账号的支付订单历史。 */
    suspend fun paymentOrders(token: String): Result<List<PaymentOrder>> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        get(ApiConfig.PATH_PAYMENT_ORDERS, token).let { raw ->
            if (!raw.ok) return@withContext Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
            try {
                // Here data is a JSON array, not an object. One malformed element makes the whole
                // list fail with the format error.
                val arr = JSONObject(raw.body).getJSONArray("data")
                Result.Ok((0 until arr.length()).map { arr.getJSONObject(it).toPaymentOrderData() })
            } catch (e: Throwable) {
                Result.Err(ApiError.SERVER, "服务器返回格式异常")
            }
        }
    }

    /** 查询单笔支付订单状态。 */
    suspend fun paymentOrder(token: String, orderNo: String): Result<PaymentOrder> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        get("${ApiConfig.PATH_PAYMENT_ORDERS}/$orderNo", token).toPaymentOrder()
    }

    /** 用户提交“我已支付”。 */
    suspend fun submitPayment(token: String, orderNo: String): Result<PaymentOrder> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // orderNo is placed in the path unchanged, and an empty JSON object serves as the POST
        // body. The reply is parsed as a single order in data.
        post("${ApiConfig.PATH_PAYMENT_ORDERS}/$orderNo/payment-submitted",
            JSONObject().toString().toRequestBody(jsonMedia), needsAuth = true).toPaymentOrder()
    }

    /** 用户取消支付订单。 */
    suspend fun cancelPayment(token: String, orderNo: String): Result<PaymentOrder> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        post("${ApiConfig.PATH_PAYMENT_ORDERS}/$orderNo/cancel",
            JSONObject().toString().toRequestBody(jsonMedia), needsAuth = true).toPaymentOrder()
    }

    // ==================== 工单 ====================

    data class SupportTicket(
        val ticketNo: String,
        val category: String,
        val categoryLabel: String,
        val description: String,
        val status: String,
        val statusLabel: String,
        val orderNo: String?,
        val orderStatus: String?,
        val adminReply: String?,
        val replyAt: String?,
        val resolvedAt: String?,
        val createdAt: String?,
        val updatedAt: String?,
        val replyPromise: String?
    )

    /** 创建支付异常工单。orderNo 可能是 null。 */
    suspend fun createSupportTicket(token: String, category: String, description: String, orderNo: String?): Result<SupportTicket> =
        withContext(Dispatchers.IO) {
            if (!ApiConfig.isConfigured) return@withContext notConfigured()
            /**
             * orderNo is added only when it is non-blank, so null and "" both leave the key out
             * instead of sending an empty value.
             */
            val body = JSONObject()
                .put("category", category)
                .put("description", description)
                .apply { if (!orderNo.isNullOrBlank()) put("orderNo", orderNo) }
                .toString().toRequestBody(jsonMedia)
            /**
             * This is the only ticket call that clears the stored login on a 401.
             */
            post(ApiConfig.PATH_SUPPORT_TICKETS, body, needsAuth = true).also(::clearOnAuthFailure).toSupportTicket()
        }

    /**
     * Lists the tickets with the caller's token. As in paymentOrders, data is an array, and any
     * malformed element turns the whole result into the format error.
     */
    suspend fun supportTickets(token: String): Result<List<SupportTicket>> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        get(ApiConfig.PATH_SUPPORT_TICKETS, token).let { raw ->
            if (!raw.ok) return@withContext Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
            try {
                val arr = JSONObject(raw.body).getJSONArray("data")
                Result.Ok((0 until arr.length()).map { arr.getJSONObject(it).toSupportTicketData() })
            } catch (e: Throwable) { Result.Err(ApiError.SERVER, "服务器返回格式异常") }
        }
    }

    /**
     * Fetches one ticket by number with the caller's token. A 401 here is returned without
     * clearing the stored login.
     */
    suspend fun supportTicket(token: String, ticketNo: String): Result<SupportTicket> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        get("${ApiConfig.PATH_SUPPORT_TICKETS}/$ticketNo", token).toSupportTicket()
    }

    // ==================== 资料 / 邮箱 / 找回密码 ====================

    /** 读取当前账号资料。 */
    suspend fun profile(token: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        // A 401 clears the stored login before the reply is parsed into a UserProfile.
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        get(ApiConfig.PATH_PROFILE, token).also(::clearOnAuthFailure).toProfile()
    }

    /** 设置 / 修改昵称。 */
    suspend fun updateNickname(token: String, nickname: String?): Result<UserProfile> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // A null nickname (reset) is sent as an explicit JSON null.
        val body = JSONObject().put("nickname", nickname ?: JSONObject.NULL).toString().toRequestBody(jsonMedia)
        // The server replies with the updated profile, parsed by toProfile. clearOnAuthFailure is
        // not chained here, so a 401 does not clear the stored login.
        post(ApiConfig.PATH_PROFILE, body, needsAuth = true).toProfile()
    }

    /** 后端是否已配置发信。 */
    suspend fun emailConfigured(): Result<Boolean> = withContext(Dispatchers.IO) {
        // When no server is configured this returns Ok(false) instead of SERVER_NOT_CONFIGURED, so
        // callers see "email not configured" rather than an error.
        if (!ApiConfig.isConfigured) return@withContext Result.Ok(false)
        getPublic(ApiConfig.PATH_EMAIL_CONFIG).let { raw ->
            if (!raw.ok) return@withContext Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
            try {
                // A malformed success body also becomes Ok(false). A missing configured key
                // defaults to false, while an HTTP or network failure stays an Err.
                Result.Ok(JSONObject(raw.body).getJSONObject("data").optBoolean("configured", false))
            } catch (e: Throwable) { Result.Ok(false) }
        }
    }

    /** 为当前账号请求一个绑定邮箱的验证码。 */
    suspend fun requestEmailBindCode(token: String, email: String): Result<CodeDispatch> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject().put("email", email).toString().toRequestBody(jsonMedia)
        // The receipt carries the masked address and the code lifetime, which defaults to 600
        // seconds in toCodeDispatch.
        post(ApiConfig.PATH_EMAIL_BIND_REQUEST, body, needsAuth = true).toCodeDispatch()
    }

    /** 提交验证码完成邮箱绑定。成功后返回最新资料。 */
    suspend fun confirmEmailBind(token: String, email: String, code: String): Result<UserProfile> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject().put("email", email).put("code", code).toString().toRequestBody(jsonMedia)
        // On success the reply is the refreshed profile, so callers need not call profile again.
        post(ApiConfig.PATH_EMAIL_BIND_CONFIRM, body, needsAuth = true).toProfile()
    }

    /** 找回密码第一步：按账号查询是否绑定邮箱（返回脱敏邮箱）。 */
    suspend fun forgotPasswordLookup(username: String): Result<RecoveryLookup> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject().put("username", username).toString().toRequestBody(jsonMedia)
        // Sent without a token: account recovery happens while logged out.
        post(ApiConfig.PATH_PASSWORD_FORGOT, body, needsAuth = false).let { raw ->
            if (!raw.ok) return@withContext Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "请求失败")
            try {
                val data = JSONObject(raw.body).getJSONObject("data")
                val masked = data.optString("maskedEmail", "").ifBlank { null }
                // bound needs both the server flag and a non-blank masked email. For example,
                // {"bound":true,"maskedEmail":""} yields bound = false and maskedEmail = null.
                Result.Ok(RecoveryLookup(
                    bound = data.optBoolean("bound", false) && masked != null,
                    maskedEmail = masked,
                    emailConfigured = data.optBoolean("emailConfigured", false)
                ))
            } catch (e: Throwable) { Result.Err(ApiError.SERVER, "服务器返回格式异常") }
        }
    }

    /** 找回密码第二步：向绑定邮箱发送重置验证码。 */
    suspend fun sendPasswordResetCode(username: String): Result<CodeDispatch> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject().put("username", username).toString().toRequestBody(jsonMedia)
        // Uses the same CodeDispatch parser as the bind-code request.
        post(ApiConfig.PATH_PASSWORD_FORGOT_SEND, body, needsAuth = false).toCodeDispatch()
    }

    /** 找回密码第三步：提交验证码 + 新密码完成重置。 */
    suspend fun resetPassword(username: String, code: String, newPassword: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject()
            .put("username", username).put("code", code).put("newPassword", newPassword)
            .toString().toRequestBody(jsonMedia)
        // On failure the server's own message is shown when post extracted one; the text below
        // appears only if message is null.
        post(ApiConfig.PATH_PASSWORD_RESET, body, needsAuth = false).let { raw ->
            if (raw.ok) Result.Ok(true)
            else Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "密码重置失败，请检查验证码是否有效。")
        }
    }

    /** 已登录改密码（旧密码校验 + 新密码设置）。 */
    suspend fun changePassword(token: String, currentPassword: String, newPassword: String): Result<Boolean> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val body = JSONObject()
            .put("currentPassword", currentPassword).put("newPassword", newPassword)
            .toString().toRequestBody(jsonMedia)
        // A 401 clears the stored login before the Boolean result is built.
        post(ApiConfig.PATH_CHANGE_PASSWORD, body, needsAuth = true).also(::clearOnAuthFailure).let { raw ->
            if (raw.ok) Result.Ok(true)
            else Result.Err(raw.error ?: ApiError.SERVER, raw.message ?: "密码修改失败。")
        }
    }

    /** 发送绑定邮箱验证码；Ok(true) 表示已发出。 */
    suspend fun emailSendCode(token: String, email: String): Result<Boolean> =
        when (val r = requestEmailBindCode(token, email)) {
            is Result.Ok -> Result.Ok(true)
            is Result.Err -> r
        }

    /** 验证码确认绑定邮箱。 */
    suspend fun emailConfirm(token: String, email: String, code: String): Result<UserProfile> =
        confirmEmailBind(token, email, code)

    /** 创建扫码支付订单；失败或已有进行中订单时抛出带提示文案的异常。 */
    suspend fun createQrOrder(token: String, plan: String, paymentMethod: String): PaymentOrder? =
        when (val r = createPaymentOrder(token, plan, paymentMethod)) {
            is Result.Ok -> if (r.data.blocked) throw IllegalStateException(r.data.blockMessage ?: "已有一笔订单正在处理中") else r.data.order
            is Result.Err -> throw IllegalStateException(r.message)
        }

    /** 下载收款码等文件；失败时返回 null。 */
    suspend fun downloadPrivateFile(token: String, path: String): ByteArray? =
        (downloadPaymentQr(path) as? Result.Ok)?.data

    /** 拉取支付收款码图片（原始字节）。 */
    suspend fun downloadPaymentQr(path: String): Result<ByteArray> = withContext(Dispatchers.IO) {
        // Only the configuration check and the shared client are reused. This call builds its own
        // request so that it can keep the raw bytes instead of a string body.
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        // No Authorization header is attached, unlike get.
        val req = Request.Builder().url(ApiConfig.url(path)).get().build()
        try {
            // use closes the response on every path, including the early return inside it.
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // The error body is read as text only so describeError can pick out a server
                    // message and log a snippet.
                    val (err, msg) = describeError(resp.code, resp.body?.string() ?: "", path)
                    return@withContext Result.Err(err, msg)
                }
                // A successful reply without a body yields an empty array, not an error.
                Result.Ok(resp.body?.bytes() ?: ByteArray(0))
            }
        } catch (t: Throwable) {
            // Every Throwable here, not only I/O ones, is reported as NETWORK.
            Result.Err(ApiError.NETWORK, networkMessage(t))
        }
    }

    /**
     * Update description read from the top level of the check-update reply. The numeric fields
     * default to 0 and the strings to empty.
     */
    data class UpdateInfo(
        val versionCode: Int,
        val versionName: String,
        val minSupportedVersionCode: Int,
        val forceUpdate: Boolean,
        val apkUrl: String,
        val releaseNotes: String
    )

    /**
     * currentVersionCode is sent in the query and also used locally to decide forceUpdate and
     * whether an update exists.
     */
    suspend fun checkUpdate(currentVersionCode: Int): Result<UpdateInfo> = withContext(Dispatchers.IO) {
        if (!ApiConfig.isConfigured) return@withContext notConfigured()
        val req = Request.Builder()
            .url(ApiConfig.url("${ApiConfig.PATH_CHECK_UPDATE}?versionCode=$currentVersionCode"))
            .get()
            .build()
        try {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) {
                    val text = resp.body?.string() ?: ""
                    val (err, msg) = describeError(resp.code, text, ApiConfig.PATH_CHECK_UPDATE)
                    return@withContext Result.Err(err, msg)
                }
                // Unlike the other endpoints, fields are read from the top-level object, not from
                // a data member.
                val body = JSONObject(resp.body?.string() ?: "")
                val versionCode = body.optInt("versionCode", 0)
                // forceUpdate is true if the server says so or if the current code is below
                // minSupportedVersionCode. For example, current 5 with minimum 7 forces the update
                // even when the flag is false.
                val info = UpdateInfo(
                    versionCode = versionCode,
                    versionName = body.optString("versionName", ""),
                    minSupportedVersionCode = body.optInt("minSupportedVersionCode", 0),
                    forceUpdate = body.optBoolean("forceUpdate") || (currentVersionCode < body.optInt("minSupportedVersionCode", 0)),
                    apkUrl = body.optString("apkUrl", ""),
                    releaseNotes = body.optString("releaseNotes", "")
                )
                // Only a strictly higher remote code returns Ok. With server 12 and current 12,
                // the caller gets an Err of kind SERVER with the "already latest" text.
                if (versionCode > currentVersionCode) Result.Ok(info)
                else Result.Err(ApiError.SERVER, "当前已是最新版本")
            }
        } catch (t: Throwable) {
            // This catch also receives JSONException from the parse above, which is then reported
            // as NETWORK.
            Result.Err(ApiError.NETWORK, networkMessage(t))
        }
    }

    // ==================== 内部实现 ====================

    /** 原始响应：HTTP 是否成功 + 错误分类 + 文案 + 原始 body（由调用方解析 data）。 */
    internal data class Raw(val ok: Boolean, val error: ApiError?, val message: String?, val body: String)

    /**
     * Built on first use and shared by every request in this object. Both timeouts come from
     * ApiConfig and are given in seconds.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(ApiConfig.CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(ApiConfig.READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Content type for every JSON body sent by these calls.
     */
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Generic so it fits any Result<T>. The resulting Err is a Result<Nothing>, which is a subtype
     * of each Result<T>.
     */
    internal fun <T> notConfigured(): Result<T> =
        err(ApiError.SERVER_NOT_CONFIGURED, "服务器尚未配置（开发阶段）")

    /**
     * Typed as Result<T> so call sites can return it directly from functions with any result type.
     */
    internal fun <T> err(error: ApiError, message: String): Result<T> = Result.Err(error, message)

    /**
     * Shared by register and login. The device details are nested as a JSON object under "device",
     * not flattened.
     */
    internal fun authBody(username: String, password: String): RequestBody {
        val json = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("device", deviceJson())
            .toString()
        return json.toRequestBody(jsonMedia)
    }

    /** POST。[needsAuth] 为 true 时附带 Bearer token（token 为空时不附带）。 */
    internal fun post(path: String, body: RequestBody, needsAuth: Boolean, tokenOverride: String? = null): Raw {
        val builder = Request.Builder().url(ApiConfig.url(path)).post(body)
        if (needsAuth) {
            // A non-null tokenOverride wins even when it is blank. A blank override does not fall
            // back to AuthStore; it only leaves the header out.
            val token = tokenOverride ?: AuthStore.token().orEmpty()
            if (token.isNotBlank()) builder.header("Authorization", "Bearer $token")
        }
        return try {
            // The body is read fully inside use so the connection is released. On failure the text
            // is kept in Raw.body so that toPaymentOrderOutcome can inspect it.
            client.newCall(builder.build()).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val (e, m) = describeError(resp.code, text, path)
                    Raw(false, e, m, text)
                } else Raw(true, null, null, text)
            }
        } catch (t: Throwable) {
            // No HTTP reply exists here, so body is empty and error is always NETWORK.
            Raw(false, ApiError.NETWORK, networkMessage(t), "")
        }
    }

    /** GET：[token] 由调用方传入。 */
    internal fun get(path: String, token: String): Raw {
        // Unlike post, the header is added unconditionally from the given token, with no AuthStore
        // lookup.
        val req = Request.Builder().url(ApiConfig.url(path)).get()
            .header("Authorization", "Bearer $token").build()
        return try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val (e, m) = describeError(resp.code, text, path)
                    Raw(false, e, m, text)
                } else Raw(true, null, null, text)
            }
        } catch (t: Throwable) {
            Raw(false, ApiError.NETWORK, networkMessage(t), "")
        }
    }

    /** 公开 GET（不带登录态）。 */
    internal fun getPublic(path: String): Raw {
        // Same status handling as get, but with no Authorization header.
        val req = Request.Builder().url(ApiConfig.url(path)).get().build()
        return try {
            client.newCall(req).execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) {
                    val (e, m) = describeError(resp.code, text, path)
                    Raw(false, e, m, text)
                } else Raw(true, null, null, text)
            }
        } catch (t: Throwable) {
            Raw(false, ApiError.NETWORK, networkMessage(t), "")
        }
    }

    /**
     * userId and username use optString and become empty strings when missing, while token uses
     * getString, so a missing token fails the whole parse. membership is null when that object is
     * absent.
     */
    internal fun Raw.toAuth(): Result<AuthData> {
        if (!ok) return err(error ?: ApiError.SERVER, message ?: "请求失败")
        return try {
            val obj = JSONObject(body)
            val data = obj.getJSONObject("data")
            Result.Ok(
                AuthData(
                    userId = data.optString("userId"),
                    username = data.optString("username"),
                    token = data.getString("token"),
                    membership = data.optJSONObject("membership")?.toMembershipData()
                )
            )
        } catch (e: Throwable) {
            err(ApiError.SERVER, "服务器返回格式异常")
        }
    }

    internal fun Raw.toMembership(): Result<Membership> {
        if (!ok) return err(error ?: ApiError.SERVER, message ?: "请求失败")
        return try {
            // Both the data object and its fields are parsed by toMembershipData, which falls back
            // to FREE and NONE instead of throwing.
            Result.Ok(JSONObject(body).getJSONObject("data").toMembershipData())
        } catch (e: Throwable) {
            err(ApiError.SERVER, "服务器返回格式异常")
        }
    }

    internal fun Raw.toPaymentOrder(): Result<PaymentOrder> {
        if (!ok) return err(error ?: ApiError.SERVER, message ?: "请求失败")
        return try {
            // A missing required order field makes toPaymentOrderData throw, which is reported as
            // the format error.
            Result.Ok(JSONObject(body).getJSONObject("data").toPaymentOrderData())
        } catch (e: Throwable) {
            err(ApiError.SERVER, "服务器返回格式异常")
        }
    }

    /**
     * On 2xx, reused is read from the top-level body next to data, and blocked is always false on
     * that path.
     */
    internal fun Raw.toPaymentOrderOutcome(): Result<PaymentOrderOutcome> {
        if (ok) {
            return try {
                val obj = JSONObject(body)
                val order = obj.getJSONObject("data").toPaymentOrderData()
                Result.Ok(PaymentOrderOutcome(order, obj.optBoolean("reused", false), false, null, null))
            } catch (e: Throwable) {
                err(ApiError.SERVER, "服务器返回格式异常")
            }
        }
        // 冲突 ACTIVE_ORDER_EXISTS：把已有订单 + 阻断状态交给调用方。
        val body409 = runCatching { JSONObject(body) }.getOrNull()
        // A non-2xx reply becomes Ok only when its top-level code is ACTIVE_ORDER_EXISTS and it
        // carries a data object. The HTTP status itself is not checked, so for example a 409 or a
        // 400 with that code both qualify.
        if (body409?.optString("code") == "ACTIVE_ORDER_EXISTS") {
            // Without a data object there is no order to hand back, so the case falls through to
            // the ordinary error.
            val data = body409.optJSONObject("data")
            if (data != null) {
                return Result.Ok(
                    PaymentOrderOutcome(
                        order = data.toPaymentOrderData(),
                        reused = true,
                        blocked = true,
                        blockMessage = body409.optString("message").takeIf { it.isNotBlank() && it != "null" },
                        conflictCode = "ACTIVE_ORDER_EXISTS"
                    )
                )
            }
        }
        // Reached for every other failure, including network errors, whose empty body fails to
        // parse and gives a null body409.
        return err(error ?: ApiError.SERVER, message ?: "请求失败")
    }

    internal fun Raw.toSupportTicket(): Result<SupportTicket> {
        if (!ok) return err(error ?: ApiError.SERVER, message ?: "请求失败")
        return try {
            // Ticket fields never throw in toSupportTicketData, so only a missing data object
            // produces the format error here.
            Result.Ok(JSONObject(body).getJSONObject("data").toSupportTicketData())
        } catch (e: Throwable) { err(ApiError.SERVER, "服务器返回格式异常") }
    }

    internal fun Raw.toProfile(): Result<UserProfile> {
        if (!ok) return err(error ?: ApiError.SERVER, message ?: "请求失败")
        return try {
            val data = JSONObject(body).getJSONObject("data")
            Result.Ok(
                UserProfile(
                    userId = data.optString("userId"),
                    username = data.optString("username"),
                    nickname = data.optString("nickname").takeIf { it.isNotBlank() && it != "null" },
                    emailBound = data.optBoolean("emailBound", false),
                    maskedEmail = data.optString("maskedEmail").takeIf { it.isNotBlank() && it != "null" },
                    emailVerifiedAt = data.optString("emailVerifiedAt").takeIf { it.isNotBlank() && it != "null" },
                    emailConfigured = data.optBoolean("emailConfigured", false)
                )
            )
        } catch (e: Throwable) {
            err(ApiError.SERVER, "服务器返回格式异常")
        }
    }

    internal fun Raw.toCodeDispatch(): Result<CodeDispatch> {
        if (!ok) return err(error ?: ApiError.SERVER, message ?: "请求失败")
        return try {
            val data = JSONObject(body).getJSONObject("data")
            // expiresInSeconds defaults to 600 when the key is absent, and a blank or "null"
            // maskedEmail becomes null.
            Result.Ok(CodeDispatch(
                maskedEmail = data.optString("maskedEmail").takeIf { it.isNotBlank() && it != "null" },
                expiresInSeconds = data.optLong("expiresInSeconds", 600L)
            ))
        } catch (e: Throwable) { err(ApiError.SERVER, "服务器返回格式异常") }
    }

    /**
     * Every field uses optString, so a ticket object with missing keys still parses. The
     * required-looking fields become empty strings, and the optional ones become null through
     * nullIfBlank.
     */
    internal fun JSONObject.toSupportTicketData(): SupportTicket = SupportTicket(
        ticketNo = optString("ticketNo"),
        category = optString("category"),
        categoryLabel = optString("categoryLabel"),
        description = optString("description"),
        status = optString("status"),
        statusLabel = optString("statusLabel"),
        orderNo = nullIfBlank("orderNo"),
        orderStatus = nullIfBlank("orderStatus"),
        adminReply = nullIfBlank("adminReply"),
        replyAt = nullIfBlank("replyAt"),
        resolvedAt = nullIfBlank("resolvedAt"),
        createdAt = nullIfBlank("createdAt"),
        updatedAt = nullIfBlank("updatedAt"),
        replyPromise = nullIfBlank("replyPromise")
    )

    /** 空白或字面量 "null" 视为缺失。 */
    private fun JSONObject.nullIfBlank(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Unlike the ticket mapper, orderNo, plan, amountCents, paymentMethod and status use get
     * methods, so a missing or mistyped field throws. Callers turn that into the format error.
     * currency defaults to CNY.
     */
    internal fun JSONObject.toPaymentOrderData(): PaymentOrder = PaymentOrder(
        orderNo = getString("orderNo"),
        plan = getString("plan"),
        amountCents = getInt("amountCents"),
        currency = optString("currency", "CNY"),
        paymentMethod = getString("paymentMethod"),
        status = getString("status"),
        createdAt = optString("createdAt").takeIf { it.isNotBlank() && it != "null" },
        paymentSubmittedAt = optString("paymentSubmittedAt").takeIf { it.isNotBlank() && it != "null" },
        paidAt = optString("paidAt").takeIf { it.isNotBlank() && it != "null" }
    )

    /** 解析后端 Membership JSON：缺少字段时按 FREE 兜底，不抛到调用方。 */
    private fun JSONObject.toMembershipData(): Membership = Membership(
        membershipType = optString("membershipType", "FREE"),
        // plan 缺失时回退到 membershipType。
        plan = optString("plan", optString("membershipType", "FREE")),
        startsAt = optString("startsAt", "").ifBlank { null },
        // 优先 expiresAt，兼容 vipExpireAt 旧字段。
        expiresAt = optString("expiresAt", optString("vipExpireAt", "")).ifBlank { null },
        vipExpireAt = optString("vipExpireAt", "").ifBlank { null },
        effectiveType = optString("effectiveType", "FREE"),
        validVip = optBoolean("validVip", false),
        lifetime = optBoolean("lifetime", false),
        source = optString("source", "NONE"),
        trialGrantedAt = optString("trialGrantedAt", "").ifBlank { null }
    )

    /**
     * 把 HTTP 错误转换为错误分类 + 友好文案（优先使用服务端返回的 message）。
     * - 404/405/501 及 5xx：记一条带状态码、路径和响应片段的日志，便于排查。
     * - 404/405/501：归为 NOT_FOUND，给「暂时无法加载，请稍后重试」。
     */
    internal fun describeError(code: Int, body: String, path: String? = null): Pair<ApiError, String> {
        // A non-JSON body, such as an HTML error page, gives an empty message, so the per-status
        // defaults below apply.
        val serverMsg = runCatching { JSONObject(body).optString("message", "") }.getOrDefault("")
        return when (code) {
            400 -> ApiError.INVALID_INPUT to serverMsg.ifBlank { "输入有误" }
            401 -> ApiError.AUTH_FAILED to serverMsg.ifBlank { "登录状态已过期，请重新登录" }
            403 -> ApiError.ACCOUNT_DISABLED to serverMsg.ifBlank { "账号已被禁用" }
            // 501 is matched here before the else branch, so it is grouped with NOT_FOUND rather
            // than treated as a 5xx server error.
            404, 405, 501 -> {
                logHttpFailure(code, body, path)
                ApiError.NOT_FOUND to "暂时无法加载，请稍后重试。"
            }
            else -> {
                // Only 5xx codes other than 501 are logged. Other unlisted codes such as 409 or
                // 429 become SERVER without a log line.
                if (code >= 500) logHttpFailure(code, body, path)
                // For example, a 502 whose body has no message becomes SERVER with the text 服务器错误
                // (502).
                ApiError.SERVER to serverMsg.ifBlank { "服务器错误 ($code)" }
            }
        }
    }

    /** A rejected token means the session is gone: the stored login is cleared too. */
    private fun clearOnAuthFailure(raw: Raw) {
        // Needs init to have run. Without appContext the 401 is still returned to the caller, but
        // nothing is cleared.
        if (raw.error == ApiError.AUTH_FAILED) appContext?.let { AuthStore.clear(it) }
    }

    private fun logHttpFailure(code: Int, body: String, path: String?) {
        // Runs of whitespace collapse to single spaces and the text is cut to 200 characters, so a
        // large or multi-line error body stays on one short log line.
        val snippet = body.replace(Regex("\\s+"), " ").take(200)
        Log.w(TAG, "HTTP $code ${path ?: ""} :: $snippet")
    }

    /**
     * Timeouts arrive as SocketTimeoutException and an unresolvable host as UnknownHostException.
     * Every other Throwable gets the generic network text.
     */
    internal fun networkMessage(t: Throwable): String = when (t) {
        is SocketTimeoutException -> "请求超时，请稍后重试"
        is UnknownHostException -> "无法连接服务器，请检查网络"
        else -> "网络不可用，请检查网络后重试"
    }

    /** 设备信息随请求一起发送；context 未注入时只发送基础字段。 */
    internal fun deviceJson(): JSONObject {
        // Read once into a local so the null check and the later uses see the same value even if
        // init runs concurrently.
        val ctx = appContext
        if (ctx == null) {
            // Without a context there is no deviceId or app version, only the fields Build
            // provides.
            return JSONObject()
                .put("manufacturer", android.os.Build.MANUFACTURER ?: "")
                .put("model", android.os.Build.MODEL ?: "")
                .put("androidVersion", android.os.Build.VERSION.RELEASE ?: "")
        }
        // Any failure from getPackageInfo becomes null, and the version fields then fall back to 0
        // or empty.
        val pkgInfo = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0) }.getOrNull()
        // 取不到包信息时按 0/空兜底。
        val versionCode: Long = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // longVersionCode exists from API 28 (P). Older devices use the deprecated int
            // versionCode widened to Long.
            pkgInfo?.longVersionCode ?: 0L
        } else {
            @Suppress("DEPRECATION")
            pkgInfo?.versionCode?.toLong() ?: 0L
        }
        // deviceId needs a context from AuthStore, so it appears only in this full form of the
        // device object.
        return JSONObject()
            .put("deviceId", AuthStore.deviceId(ctx))
            .put("manufacturer", android.os.Build.MANUFACTURER ?: "")
            .put("model", android.os.Build.MODEL ?: "")
            .put("androidVersion", android.os.Build.VERSION.RELEASE ?: "")
            .put("appVersionName", pkgInfo?.versionName ?: "")
            .put("appVersionCode", versionCode)
    }

    /** 注入全局 application context。 */
    fun init(context: Context) { appContext = context.applicationContext }
}
