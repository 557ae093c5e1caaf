/*
 * Three spend states: idle, protected active and settling.
 */
package com.obvovo.timeeconomy

enum class SpendLifecycleState {
    IDLE,
    PROTECTED_ACTIVE,
    SETTLING
}
