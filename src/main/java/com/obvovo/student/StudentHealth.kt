package com.obvovo.student

import com.obvovo.protection.ProtectionHealthStatus

/**
 * enforcementHealthy copies protection.isUserHealthy even when the policy is inactive, so it can
 * be true while status is INACTIVE.
 */
data class StudentHealth(
    val status: StudentHealthStatus,
    val policyActive: Boolean,
    val policyConfigured: Boolean,
    val enforcementHealthy: Boolean,
    val protectionStatus: ProtectionHealthStatus,
    val detail: String
)
