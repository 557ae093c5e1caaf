/*
 * Holds the client's fixed network settings: the server base address, connect and read timeouts,
 * endpoint paths and update-check keys. Callers build a full address by passing one of the path
 * constants to url.
 */
package com.obvovo.net

object ApiConfig {
    /** The system property `mytime.api.base`, read once, points the client at another server (the stand-in). */
    val BASE_URL: String = System.getProperty("mytime.api.base") ?: "https://api.example"
    const val CONNECT_TIMEOUT_SECONDS: Long = 10
    const val READ_TIMEOUT_SECONDS: Long = 15

    const val PATH_LOGIN = "/api/auth/login"
    const val PATH_REGISTER = "/api/auth/register"
    const val PATH_LOGOUT = "/api/auth/logout"
    const val PATH_ACCOUNT_STATUS = "/api/auth/account-status"
    const val PATH_EMAIL_CONFIG = "/api/auth/email-config"
    const val PATH_PASSWORD_FORGOT = "/api/auth/password/forgot"
    const val PATH_PASSWORD_FORGOT_SEND = "/api/auth/password/forgot/send"
    const val PATH_PASSWORD_RESET = "/api/auth/password/reset"
    const val PATH_EMAIL_BIND_REQUEST = "/api/auth/email/bind/request"
    const val PATH_EMAIL_BIND_CONFIRM = "/api/auth/email/bind/confirm"
    const val PATH_CHANGE_PASSWORD = "/api/auth/change-password"
    const val PATH_PROFILE = "/api/profile"
    const val PATH_DEVICE = "/api/device/heartbeat"
    const val PATH_CHECK_UPDATE = "/api/app/checkUpdate"
    const val PATH_MEMBERSHIP = "/api/membership/me"
    const val PATH_PAYMENT_CONFIG = "/api/payments/config"
    const val PATH_PAYMENT_ORDERS = "/api/payments/orders"
    const val PATH_REDEEM = "/api/redeem"
    const val PATH_SUPPORT_TICKETS = "/api/support/tickets"

    const val PREFS_UPDATE = "mytime_update"
    const val KEY_LAST_UPDATE_CHECK = "last_update_check_at"

    /**
     * BASE_URL falls back to a non-blank default, so this is false only when the property is set
     * to a blank value.
     */
    fun configured(): Boolean = BASE_URL.isNotBlank()

    /**
     * Property form of configured, re-evaluated on every access.
     */
    val isConfigured: Boolean get() = configured()

    fun url(path: String): String = BASE_URL.trimEnd('/') + path
}
