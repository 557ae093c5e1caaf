package com.obvovo.student

/**
 * 学生端设备归属状态：是否启用、归属类型 [OwnershipType] 及设置时间。
 */
data class StudentOwnershipState(
    val enabled: Boolean = false,
    val ownershipType: OwnershipType = OwnershipType.NONE,
    val setupAt: Long = 0L,
)
