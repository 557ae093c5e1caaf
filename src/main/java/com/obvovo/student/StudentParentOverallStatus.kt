/*
 * Two-valued overall status, either HEALTHY or ATTENTION.
 */
package com.obvovo.student

enum class StudentParentOverallStatus {
    HEALTHY,
    ATTENTION
}
