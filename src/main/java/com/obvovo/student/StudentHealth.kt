/*
 * Turns the student policy flags and a ProtectionHealth reading into one StudentHealth value.
 * resolveStudentHealth tests its cases in order: an inactive policy first, then user-healthy
 * protection, then specific unhealthy protection statuses. Any other status falls to an
 * initializing message. isAccessibilityOff reads the resolved value afterwards.
 */
package com.obvovo.student

import com.obvovo.protection.ProtectionHealth
import com.obvovo.protection.ProtectionHealthStatus

data class StudentHealth(
    val status: StudentHealthStatus,
    val policyActive: Boolean,
    val policyConfigured: Boolean,
    val enforcementHealthy: Boolean,
    val protectionStatus: ProtectionHealthStatus,
    val detail: String
)

/**
 * Pure resolver. Must never describe a disabled/stale/unhealthy accessibility
 * service as healthy, even while the policy is active.
 */
fun resolveStudentHealth(
    policyActive: Boolean,
    policyConfigured: Boolean,
    protection: ProtectionHealth
): StudentHealth =
    when {
        /**
         * Tested first, so an inactive policy reports INACTIVE even when protection is healthy;
         * enforcementHealthy still copies isUserHealthy here.
         */
        !policyActive -> StudentHealth(
            StudentHealthStatus.INACTIVE,
            policyActive = false,
            policyConfigured = policyConfigured,
            enforcementHealthy = protection.isUserHealthy,
            protectionStatus = protection.status,
            detail = "学生模式未开启"
        )
        /**
         * Only this branch yields HEALTHY; every later branch gives ATTENTION with
         * enforcementHealthy false.
         */
        protection.isUserHealthy -> StudentHealth(
            StudentHealthStatus.HEALTHY,
            policyActive = true,
            policyConfigured = policyConfigured,
            enforcementHealthy = true,
            protectionStatus = protection.status,
            detail = "保护运行正常"
        )
        protection.status == ProtectionHealthStatus.DISABLED -> StudentHealth(
            StudentHealthStatus.ATTENTION,
            policyActive = true,
            policyConfigured = policyConfigured,
            enforcementHealthy = false,
            protectionStatus = protection.status,
            detail = "无障碍服务未开启，保护已暂停"
        )
        /**
         * These status branches differ only in detail text; an unhealthy status none of them names
         * lands in the else branch.
         */
        protection.status == ProtectionHealthStatus.ENABLED_NOT_CONNECTED -> StudentHealth(
            StudentHealthStatus.ATTENTION,
            policyActive = true,
            policyConfigured = policyConfigured,
            enforcementHealthy = false,
            protectionStatus = protection.status,
            detail = "保护服务未连接，请重新开启无障碍"
        )
        protection.status == ProtectionHealthStatus.STALE -> StudentHealth(
            StudentHealthStatus.ATTENTION,
            policyActive = true,
            policyConfigured = policyConfigured,
            enforcementHealthy = false,
            protectionStatus = protection.status,
            detail = "保护状态已过期，请重开无障碍"
        )
        else -> StudentHealth(
            StudentHealthStatus.ATTENTION,
            policyActive = true,
            policyConfigured = policyConfigured,
            enforcementHealthy = false,
            protectionStatus = protection.status,
            detail = "保护正在初始化"
        )
    }

/**
 * True only for the active-policy DISABLED result: an inactive policy with DISABLED protection
 * gives INACTIVE, so this returns false.
 */
fun isAccessibilityOff(health: StudentHealth): Boolean =
    health.status == StudentHealthStatus.ATTENTION && health.protectionStatus == ProtectionHealthStatus.DISABLED
