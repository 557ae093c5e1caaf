/*
 * Turns an API error result into fixed Chinese user messages. authText differs from text only for
 * AUTH_FAILED.
 */
package com.obvovo.net

object ApiErrorCopy {
    const val LOAD_FAILED: String = "暂时无法加载，请稍后重试。"
    const val SUBMIT_FAILED: String = "提交失败，请稍后重试。"

    fun text(e: MyTimeApi.Result.Err): String = when (e.error) {
        MyTimeApi.ApiError.NETWORK -> "网络连接失败，请检查网络后重试"
        MyTimeApi.ApiError.SERVER -> "服务器暂时不可用，请稍后重试"
        MyTimeApi.ApiError.SERVER_NOT_CONFIGURED -> "账号服务暂时不可用，请稍后重试"
        MyTimeApi.ApiError.AUTH_FAILED -> "登录状态已过期，请重新登录"
        MyTimeApi.ApiError.NOT_FOUND -> "暂时无法加载，请稍后重试。"
        MyTimeApi.ApiError.ACCOUNT_DISABLED -> "账号当前不可用，请联系管理员"
        // Only invalid input shows the server's own message, falling back to generic copy when it
        // is null or blank.
        MyTimeApi.ApiError.INVALID_INPUT -> e.message?.takeIf { it.isNotBlank() } ?: "请检查输入内容"
    }

    fun authText(e: MyTimeApi.Result.Err): String = when (e.error) {
        MyTimeApi.ApiError.AUTH_FAILED -> "账号或密码不正确"
        else -> text(e)
    }
}
