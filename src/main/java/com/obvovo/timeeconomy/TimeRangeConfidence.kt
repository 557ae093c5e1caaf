/*
 * Two confidence levels for a time range: HIGH or LOW.
 */
package com.obvovo.timeeconomy

enum class TimeRangeConfidence {
    HIGH,
    LOW,
}
