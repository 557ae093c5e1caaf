/*
 * The card's action: MANAGE when everything is healthy, REVIEW otherwise.
 */
package com.obvovo.student

enum class StudentParentSummaryAction {
    MANAGE,
    REVIEW,
}
