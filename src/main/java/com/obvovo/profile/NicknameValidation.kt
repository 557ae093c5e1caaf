package com.obvovo.profile

/**
 * 昵称校验结果。
 */
data class NicknameValidation(
    val ok: Boolean,
    val nickname: String?,
    val error: String? = null
)
